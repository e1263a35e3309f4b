package obsavia.logic

/** Highlightable source + its file path, for the code preview view. */
data class SourceCode(val path: String, val text: String)
