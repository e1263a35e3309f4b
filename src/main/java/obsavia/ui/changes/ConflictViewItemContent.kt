/*
 * Draws one row of a lazy list of conflicted working files. The row is highlighted when its file
 * equals the current one. Clicking the row writes the file's path into the shared selected-path
 * state. Each row shows the same badge and only the last segment of its path.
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
import obsavia.git.WorkingFile
import obsavia.ui.ChangeBadge
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight

internal class ConflictViewItemContent(
	private val items: List<WorkingFile>,
	private val current: WorkingFile?,
	private val selectedPathState: MutableState<String?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// Throws if index falls outside items, so the list that calls this must be sized from the
		// same items.
		val file = items[index]
		Row(
			Modifier
				.fillMaxWidth()
				.height(32.dp)
				.hoverRow()
				.rowHighlight(file == current)
				.clickable { selectedPathState.value = file.path }
				.padding(horizontal = 14.dp),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Badge text and color are fixed, so they are identical for every row.
			ChangeBadge("!", Palette.modified)
			// A path such as "src/a/b.kt" shows as "b.kt", and a path without '/' shows whole; a
			// long name is cut to one line with an ellipsis.
			Text(
				file.path.substringAfterLast('/'),
				fontSize = TypeScale.body,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1,
			)
		}
	}
}
