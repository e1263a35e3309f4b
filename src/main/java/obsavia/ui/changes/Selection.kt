package obsavia.ui.changes

/** A selected path plus whether its staged entry is meant. */
internal data class Selection(val path: String, val staged: Boolean)
