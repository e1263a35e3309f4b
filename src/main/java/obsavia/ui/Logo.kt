/*
 * Draws the logo mark on a square Compose canvas. Two cubic curves with mirrored control points
 * join the same start and end points. Rounded squares are then stamped over them, tilted by a
 * shared helper. Shapes are laid out in fixed design coordinates that are scaled to whatever size
 * the canvas is given.
 */
package obsavia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The logo mark: a main line and a branch curve joined by rounded-square commits.
@Composable
fun ObsaViaMark(size: Dp = 40.dp, modifier: Modifier = Modifier) {
    val ink = Palette.ink
    Canvas(modifier.size(size)) {
        // One design unit per 1/68 of the canvas width; only the width is read, since size() makes
        // the canvas square.
        val s = this.size.width / 68f
        // Shifts design coordinates by 17 before scaling, so 17..85 fills the canvas: with a 68 px
        // width, (26, 26) maps to (9, 9) and (72, 72) to (55, 55).
        fun point(x: Float, y: Float) = Offset((x - 17f) * s, (y - 17f) * s)

        val main = Path().apply {
            val start = point(26f, 26f)
            moveTo(start.x, start.y)
            val controlA = point(27.33f, 55.33f)
            val controlB = point(42.67f, 70.67f)
            val end = point(72f, 72f)
            cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, end.x, end.y)
        }
        // Same endpoints as the main line, with the control points' x and y swapped, so it mirrors
        // the main curve across the diagonal.
        val branch = Path().apply {
            val start = point(26f, 26f)
            moveTo(start.x, start.y)
            val controlA = point(55.33f, 27.33f)
            val controlB = point(70.67f, 42.67f)
            val end = point(72f, 72f)
            cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, end.x, end.y)
        }

        drawPath(main, ink, style = Stroke(width = 6.5f * s, cap = StrokeCap.Round))
        drawPath(branch, ink, style = Stroke(width = 4.8f * s, cap = StrokeCap.Round))

        // Commits are drawn after both strokes so they cover the curve ends; the amber end commit
        // is the largest.
        commit(point(26f, 26f), 15f * s, 2.8f * s, ink)
        commit(point(59.5f, 38.5f), 13f * s, 2.4f * s, ink)
        commit(point(72f, 72f), 21f * s, 3.8f * s, LogoAmber)
    }
}

// A single commit: a rounded square centred on the point, tilted slightly.
private fun DrawScope.commit(center: Offset, side: Float, radius: Float, color: Color) =
    rotate(degrees = -12f, pivot = center) {
        // The pivot is the square's own centre, so tilting keeps it centred on the point.
        drawRoundRect(
            color,
            topLeft = Offset(center.x - side / 2f, center.y - side / 2f),
            size = Size(side, side),
            cornerRadius = CornerRadius(radius),
        )
    }

private val LogoAmber = Color(0xFFFFB000)
