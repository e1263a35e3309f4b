/*
 * Draws the row for items[index], highlights it when it equals current, and on click writes it
 * into the shared selectedFile state so that readers of that state see the new choice.
 */
package obsavia.ui.changes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.StashFile
import obsavia.ui.ChangeBadge
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight

// stash 文件列表的单行：状态徽标 + 文件名，点击后选中该文件。
class StashDetailItem(private val items: List<StashFile>, private val current: StashFile?, private val selectedFile: MutableState<StashFile?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this access throws.
        val file = items[index]
        // clickable sits before padding, so the click area spans the whole 30dp row, including the
        // 14dp side insets.
        Row(
            Modifier.fillMaxWidth().height(30.dp).hoverRow().rowHighlight(file == current)
                .clickable { selectedFile.value = file }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val (tag, color) = statusBadge(file.code)
            ChangeBadge(tag, color)
            // Only the last path segment shows: "src/a/Main.kt" becomes "Main.kt", and a path
            // without '/' shows whole.
            Text(
                file.path.substringAfterLast('/'),
                fontSize = TypeScale.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
