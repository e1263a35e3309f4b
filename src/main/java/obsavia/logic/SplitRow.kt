package obsavia.logic

/** One row of the side-by-side diff: the changed line per side (null = blank filler). */
data class SplitRow(val left: DiffLine?, val right: DiffLine?)
