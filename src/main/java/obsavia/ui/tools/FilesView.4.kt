package obsavia.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import obsavia.logic.DirRow
import obsavia.logic.formatSize
import obsavia.ui.Dot
import obsavia.ui.Icon
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.RelativeTime
import obsavia.ui.hoverRow
import obsavia.ui.onRightClick
import obsavia.ui.rowHighlight

/** One row of the tree table — indent + highlighted name + status + size + modified time. */
@Composable
private fun TreeTableRow(
    item: DirRow.Item, now: Long, selected: Boolean,
    onClick: () -> Unit, onToggle: () -> Unit, onOpen: () -> Unit, onMenu: () -> Unit,
) {
    val e = item.entry
    val nameColor = if (e.ignored) Palette.faint else Palette.ink
    // Indent grows 18dp per level: depth 2 gives 14 + 36 = 50dp start padding.
    Row(
        Modifier.fillMaxWidth().height(30.dp).hoverRow().rowHighlight(selected)
            .onRightClick(onMenu).combinedClickable(onClick = onClick, onDoubleClick = onOpen)
            .padding(start = 14.dp + (18.dp * item.depth), end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Name column (expands) ────────────────────────────
        Row(
            Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The 14dp box is always laid out, even without a chevron, so file and folder icons
            // line up at the same depth. It takes clicks only when the row can expand (expanded !=
            // null), keeping toggle apart from row selection.
            Box(
                Modifier.size(14.dp).then(if (item.expanded != null)
                    Modifier.clickable(onClick = onToggle) else Modifier),
                contentAlignment = Alignment.Center,
            ) { item.expanded?.let { Chevron(it) } }
            Icon(
                if (e.isDir) "M22 19a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h5l2 3h9a2 2 0 0 1 2 2z"
                else "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z M14 2v6h6",
                if (e.ignored) Palette.faint else Palette.muted, size = 15.dp,
            )
            // Name with the matched segment (item.hit) highlighted.
            val hit = item.hit
            val name = e.name
            // Keyed on name and hit, so the styled string is rebuilt only when either changes, not
            // on every recomposition.
            val annotated = remember(name, hit) {
                buildAnnotatedString {
                    if (hit == null) append(name) else {
                        // hit is an inclusive range, so the highlighted slice ends at hit.last +
                        // 1. For "readme.md" with hit 0..5, "readme" is highlighted and ".md" is
                        // plain. hit must lie inside name, or substring throws.
                        append(name.substring(0, hit.first))
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold,
                            background = Palette.raised)) { append(name.substring(hit.first, hit.last + 1)) }
                        append(name.substring(hit.last + 1))
                    }
                }
            }
            Text(
                annotated, modifier = Modifier.weight(1f), color = nameColor,
                fontSize = TypeScale.body,
                fontWeight = if (e.isDir) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                textDecoration = if (e.missing) TextDecoration.LineThrough else null,
            )
            // Only folders with changes show the dot, and ignored folders never do.
            if (e.isDir && e.dirty && !e.ignored) Dot(Palette.modified)
        }
        // ── Status column (fixed) ────────────────────────────
        val (status, statusColor) = statusLabel(e)
        Text(
            status, color = statusColor, fontSize = TypeScale.small, maxLines = 1,
            textAlign = TextAlign.End, modifier = Modifier.width(StatusColumn),
        )
        // ── Size column (fixed) ──────────────────────────────
        Text(
            if (e.isDir || e.missing) "" else formatSize(e.size),
            color = Palette.muted, fontSize = TypeScale.small, maxLines = 1,
            textAlign = TextAlign.End, modifier = Modifier.width(SizeColumn),
        )
        // ── Modified column (fixed) ──────────────────────────
        Box(Modifier.width(TimeColumn), contentAlignment = Alignment.CenterEnd) {
            // A modified value of zero or less leaves the column blank. Otherwise the value is
            // divided by 1000 before RelativeTime gets it.
            if (e.modified > 0) RelativeTime(e.modified / 1000, now)
        }
    }
}
