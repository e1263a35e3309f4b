package obsavia.ui.changes

import obsavia.logic.DiffLine

/** Line-level selection: membership predicate plus a toggle. */
data class DiffSelection(
    val selected: (DiffLine) -> Boolean,
    val toggle: (DiffLine) -> Unit,
)
