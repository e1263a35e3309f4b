package obsavia.logic

/** A track with its color and line. */
data class Track(val color: Int, val line: Int)
