package obsavia.ui.changes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import obsavia.git.Choice
import obsavia.git.ConflictSources

// Editable state for resolving one conflicted file.
class ConflictDraft(val sources: ConflictSources) {
    /**
     * Starts false. The dirty check ignores this flag, so changing it alone never marks the draft
     * changed. A missing working copy counts as empty text, so a fresh draft is not dirty.
     */
    var manual by mutableStateOf(false)

    /** The edited text, starting from the working copy. */
    var text by mutableStateOf(sources.working.orEmpty())

    /** The side picked per conflict block. */
    var choices by mutableStateOf<Map<Int, Choice>>(emptyMap())

    /**
     * Whether the draft differs from the working copy: a side has been picked
     * for some block, or the text no longer matches the working file.
     */
    val dirty: Boolean
        get() = choices.isNotEmpty() || text != sources.working.orEmpty()
}
