package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind
import obsavia.logic.DiffSyntax
import obsavia.ui.Palette
import obsavia.ui.changes.DiffSelection

// One half (old or new side) of a split diff row. A [selection] makes hunk, added and removed
// lines clickable to toggle them; [selectable] = false disables text selection on the code.
@Composable
private fun SplitCell(
    line: DiffLine?,
    left: Boolean,
    modifier: Modifier,
    selection: DiffSelection? = null,
    syntax: DiffSyntax? = null,
    selectable: Boolean = true,
) {
    // A missing line on this side still takes the cell's modifier as a blank Spacer, so the row
    // keeps its size.
    if (line == null) {
        Spacer(modifier)
        return
    }
    val (fg, bg) = line.colors()
    // A null selection, or one without a selected function, counts as not selected, so the line
    // keeps its own background.
    val selected = selection?.selected?.invoke(line) == true
    // Context lines are never clickable, even with a selection.
    val clickEnabled = selection != null &&
        line.kind in setOf(DiffLineKind.HUNK, DiffLineKind.ADDED, DiffLineKind.REMOVED)
    Row(
        modifier
            .background(if (selected) Palette.accent.copy(alpha = 0.25f) else bg)
            .clickable(enabled = clickEnabled) { selection?.toggle?.invoke(line) },
        verticalAlignment = Alignment.Top,
    ) {
        // The old side shows oldNo and the new side shows newNo.
        LineNumber(if (left) line.oldNo else line.newNo)
        if (selectable) {
            DiffCodeText(
                line.code,
                fg,
                syntax?.line(line, left),
                Modifier.clipToBounds(),
            )
        } else {
            // Same code text, with text selection disabled.
            androidx.compose.foundation.text.selection.DisableSelection {
                DiffCodeText(line.code, fg, syntax?.line(line, left), Modifier.clipToBounds())
            }
        }
    }
}
