package obsavia.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import obsavia.logic.FileSort
import obsavia.logic.SortColumn
import obsavia.ui.Icon
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow

// Clickable column header; the active column is highlighted and shows a sort-direction arrow.
@Composable
private fun SortHeader(
    text: String,
    column: SortColumn,
    sort: FileSort,
    onSort: (SortColumn) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the header whose column matches the current sort is styled as active.
    val active = sort.column == column
    // Clip comes first so the hover highlight and click ripple from later modifiers stay within
    // the rounded corners; padding comes after clickable, so it counts as part of the click
    // target.
    Row(
        modifier.clip(RoundedCornerShape(4.dp))
            .hoverRow()
            .clickable { onSort(column) }
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text,
            color = if (active) Palette.muted else Palette.faint,
            fontSize = TypeScale.caption,
            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
        if (active) {
            // The arrow appears only on the active header, and its path follows sort.descending.
            Icon(
                if (sort.descending) "M6 9l6 6 6-6" else "M6 15l6-6 6 6",
                Palette.muted,
                size = 10.dp,
                stroke = 3f,
            )
        }
    }
}

/**
 * Non-sortable header: fixed width, end-aligned, always in the inactive faint colour, single line.
 */
@Composable
private fun HeaderCell(text: String, width: Dp) =
    Text(
        text,
        modifier = Modifier.width(width),
        color = Palette.faint,
        fontSize = TypeScale.caption,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
    )
