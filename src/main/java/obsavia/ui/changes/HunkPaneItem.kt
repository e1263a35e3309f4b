/*
 * Renders one entry of a conflict pane: shared lines become a plain block marked as first or last
 * by list position, and a conflict hunk gets its current choice plus a callback that reports an
 * updated choices map upward.
 */
package obsavia.ui.changes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import obsavia.git.Choice
import obsavia.git.ConflictHunk
import obsavia.git.ConflictPart
import obsavia.git.SameLines

@Composable
internal fun HunkPaneItem(
    items: List<Pair<ConflictPart, Int>>,
    index: Int,
    indexed: List<Pair<ConflictPart, Int>>,
    choices: Map<Int, Choice>,
    enabled: Boolean,
    oursLabel: String,
    theirsLabel: String,
    onChoices: (Map<Int, Choice>) -> Unit,
) {
    // The list position picks the item, while the paired hunk index keys the choices map.
    val (part, hunkIndex) = items[index]
    when (part) {
        is SameLines -> SameBlock(part.lines, index == 0, index == indexed.lastIndex)
        is ConflictHunk -> {
            val choice = choices[hunkIndex]
            // Remembered per callback, map and hunk index, so the lambda is rebuilt whenever any
            // of them changes.
            val onChoice: (Choice?) -> Unit =
                remember(onChoices, choices, hunkIndex) {
                    { picked ->
                        // A null pick clears this hunk's choice. Either way a new map is handed on,
                        // leaving the passed map untouched.
                        if (picked == null) onChoices(choices - hunkIndex)
                        else HunkPaneChoiceHandler(onChoices, choices, hunkIndex)(picked)
                    }
                }
            HunkBlock(part, choice, enabled, oursLabel, theirsLabel, onChoice)
        }
    }
}
