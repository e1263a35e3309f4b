package obsavia.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.FileChange
import obsavia.ui.ChangeBadge
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight
import kotlin.Pair
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast
import kotlin.text.takeLast
import org.eclipse.jgit.diff.DiffEntry

/** A changed file row in the commit-detail list. */
@Composable
fun FileRow(f: FileChange, selected: Boolean, onSelect: (FileChange) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(30.dp)
            .hoverRow()
            .rowHighlight(selected)
            .clickable { onSelect(f) }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val (tag, color) = changeBadge(f.type)
        ChangeBadge(tag, color)

        // Renames and copies show the full "old → new" display path; others split into name and directory.
        val renamed = f.type == DiffEntry.ChangeType.RENAME || f.type == DiffEntry.ChangeType.COPY
        val name = if (renamed) f.displayPath else f.displayPath.substringAfterLast('/')
        // A root-level path has no '/', so the name is the whole path and the directory is empty
        // and not drawn.
        val dir = if (renamed) "" else f.displayPath.substringBeforeLast('/', "")

        // This takes the leftover width, so the badge, mode and counts keep their natural size.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both texts use weight with fill = false, so each shrinks to its content but never
            // takes more than its share, and ellipsizes past that.
            Text(
                text = name,
                modifier = Modifier.weight(1f, fill = false),
                fontSize = TypeScale.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (dir.isNotEmpty()) Text(
                dir,
                modifier = Modifier.weight(1f, fill = false),
                color = Palette.faint,
                fontSize = TypeScale.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        f.modeChange?.let { m ->
            val s1 = m.old.takeLast(3) + "\u2192" + m.new.takeLast(3)
            Text(s1, color = Palette.modified, fontSize = TypeScale.caption, fontFamily = codeFont, maxLines = 1)
        }
        Text("+${f.additions}", color = Palette.added, fontSize = TypeScale.caption, maxLines = 1)
        // Uses the Unicode minus sign so it matches the width of "+".
        Text("\u2212${f.deletions}", color = Palette.removed, fontSize = TypeScale.caption, maxLines = 1)
    }
}

/**
 * The when must cover every ChangeType constant, so a new constant stops compilation here.
 */
private fun changeBadge(type: DiffEntry.ChangeType): Pair<String, Color> = when (type) {
    DiffEntry.ChangeType.ADD -> "A" to Palette.added
    DiffEntry.ChangeType.DELETE -> "D" to Palette.removed
    DiffEntry.ChangeType.MODIFY -> "M" to Palette.modified
    DiffEntry.ChangeType.RENAME -> "R" to Palette.renamed
    DiffEntry.ChangeType.COPY -> "C" to Palette.copied
}
