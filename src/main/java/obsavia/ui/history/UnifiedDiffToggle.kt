package obsavia.ui.history

import obsavia.logic.DiffLine
import obsavia.ui.changes.DiffSelection

/** Toggles [line]'s selection state in the enclosing diff [selection], if any. */
internal class UnifiedDiffToggle(
    private val selection: DiffSelection?,
    private val line: DiffLine,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when there is no selection or it has no toggle.
        selection?.toggle?.invoke(line)
    }
}
