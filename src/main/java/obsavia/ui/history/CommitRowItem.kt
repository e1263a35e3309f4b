/*
 * Renders one commit-list entry, taken by index from items, as a 32 dp row of id prefix, short
 * message, author and relative time followed by a divider; the row is highlighted when its id
 * matches commit's, and a click hands the entry to onOpenCommit.
 */
package obsavia.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight

/** One compact row in the commit list. */
class CommitRowItem(
    private val items: List<CommitInfo>,
    private val commit: CommitInfo,
    private val onOpenCommit: (CommitInfo) -> Unit,
    private val now: Long,
) {
@Composable
operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(32.dp)
        .hoverRow()
        .rowHighlight(selected = item.id == commit.id)
    // Remembered per onOpenCommit and item, so recompositions reuse the same lambda until either
    // changes.
    val onClick = remember(onOpenCommit, item) {
        { onOpenCommit(item) }
    }
    Row(
        rowModifier.clickable(onClick = onClick).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the first seven characters of the id, or the whole id if it is shorter; a
        // 40-character hash shows 7.
        Text(item.id.take(7), color = Palette.faint, fontSize = TypeScale.small, fontFamily = codeFont)
        // Weight 1 gives the message the leftover width, keeping author and time visible while the
        // message is cut to one line with an ellipsis.
        Text(item.shortMessage, modifier = Modifier.weight(1f), fontSize = TypeScale.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(item.author, color = Palette.muted, fontSize = TypeScale.small, maxLines = 1)
        RelativeTime(item.timeSeconds, now)
    }
    HorizontalDivider()
}
}
