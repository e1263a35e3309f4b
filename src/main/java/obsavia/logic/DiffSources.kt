package obsavia.logic

/**
 * The source behind each side of a diff; either side may be absent.
 */
data class DiffSources(val old: SourceCode?, val new: SourceCode?)
