/*
 * Draws one commit's row of the lane graph on a Compose Canvas, where each lane is a column
 * laneWidth wide. The GraphRow lists lane indices for pass-through, incoming and outgoing cords,
 * and each list is read alongside a track list of the same index order. Every track is coloured by
 * laneColor and dimmed when a highlight is set to a different line. Cords are drawn first, then
 * overflow dots, and the node marker last so it sits on top.
 */
package obsavia.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import obsavia.logic.GraphRow
import obsavia.logic.Track
import obsavia.ui.Palette

/** Horizontal width of one graph lane. */
val laneWidth = 14.dp

const val MIN_VISIBLE_LANES = 10

private const val DIMMED_ALPHA = 0.18f

/**
 * Lane indices wrap around the palette; with eight colours, lane 10 would reuse colour 2.
 */
fun laneColor(lane: Int): Color = Palette.lanes[lane % Palette.lanes.size]

/**
 * Renders the lane graph for one commit. [lanesShown] columns are drawn; [highlight]
 * dims every cord not on that line. A run deeper than [lanesShown] is signalled by a
 * small overflow stack.
 */
@Composable
fun GraphCell(
    row: GraphRow,
    lanesShown: Int,
    isHeadCommit: Boolean,
    modifier: Modifier = Modifier,
    isStash: Boolean = false,
    highlight: Int? = null,
) {
    // The width grows with the lane count, so 10 lanes take 140dp.
    Canvas(modifier.width(laneWidth * lanesShown).fillMaxHeight()) {
        val w = laneWidth.toPx()
        val h = size.height
        val mid = h / 2f
        val stroke = 2.5.dp.toPx()

        // Gives the centre of a lane column; with w equal to 14dp, lane 2 is centred at 35dp.
        fun x(lane: Int) = w * lane + w / 2f

        fun Track.lit() = highlight == null || line == highlight

        fun Track.colorOf() = laneColor(color).let { if (lit()) it else it.copy(alpha = DIMMED_ALPHA) }

        fun curve(from: Offset, to: Offset, color: Color) {
            // A cord that stays in the same lane is drawn as a straight vertical line.
            if (from.x == to.x) return drawLine(color, from, to, stroke)
            drawPath(
                Path().apply {
                    moveTo(from.x, from.y)
                    // Both control points sit at mid-height, so the curve leaves and arrives
                    // vertically in an S shape.
                    val my = (from.y + to.y) / 2f
                    cubicTo(from.x, my, to.x, my, to.x, to.y)
                },
                color,
                style = Stroke(stroke),
            )
        }

        // Two passes: dimmed tracks first, then lit ones, so lit strokes end up on top.
        for (pass in listOf(false, true)) {
            row.passThrough.forEachIndexed { i, lane ->
                val t = row.passTracks[i]
                // Lanes at or beyond lanesShown are skipped here and reported only through the
                // overflow dots.
                if (lane < lanesShown && t.lit() == pass) drawLine(t.colorOf(), Offset(x(lane), 0f), Offset(x(lane), h), stroke)
            }
            row.incoming.forEachIndexed { i, lane ->
                val t = row.incomingTracks[i]
                // Incoming cords run from the top edge to the node centre, and outgoing cords run
                // from the node centre to the bottom edge.
                if (lane < lanesShown && t.lit() == pass) curve(Offset(x(lane), 0f), Offset(x(row.node), mid), t.colorOf())
            }
            row.outgoing.forEachIndexed { i, lane ->
                val t = row.outgoingTracks[i]
                if (lane < lanesShown && t.lit() == pass) curve(Offset(x(row.node), mid), Offset(x(lane), h), t.colorOf())
            }
        }

        // Overflow stack signals activity beyond what's drawn.
        val overflow = row.node >= lanesShown ||
            row.passThrough.any { it >= lanesShown } ||
            row.incoming.any { it >= lanesShown } ||
            row.outgoing.any { it >= lanesShown }
        if (overflow) {
            // The three dots sit 2dp inside the right edge, at 4dp above mid, at mid, and at 4dp
            // below mid.
            val ox = w * lanesShown - 2.dp.toPx()
            repeat(3) { d ->
                drawCircle(
                    color = Palette.faint,
                    radius = 1.2.dp.toPx(),
                    center = Offset(ox, mid + (d - 1) * 4.dp.toPx()),
                )
            }
        }

        // A stash is drawn as an 8dp square, filled with the node colour and outlined in the track
        // colour; a node outside the shown lanes gets no marker.
        if (row.node < lanesShown && isStash) {
            val s = 4.dp.toPx()
            val cx = x(row.node) - s
            val cy = mid - s
            drawRect(Palette.node, Offset(cx, cy), Size(s * 2, s * 2))
            drawRect(row.nodeTrack.colorOf(), Offset(cx, cy), Size(s * 2, s * 2), style = Stroke(1.5.dp.toPx()))
        } else if (row.node < lanesShown) {
            val center = Offset(x(row.node), mid)
            // The fill is 2dp smaller than the outer radius, which leaves a 2dp coloured ring, and
            // a head commit also gets a 3dp dot in the centre.
            val r = if (isHeadCommit) 7.dp.toPx() else 5.dp.toPx()
            drawCircle(row.nodeTrack.colorOf(), r, center)
            drawCircle(Palette.node, r - 2.dp.toPx(), center)
            if (isHeadCommit) drawCircle(row.nodeTrack.colorOf(), 3.dp.toPx(), center)
        }
    }
}
