package obsavia.git

/** A run of lines that is the same on every side. */
data class SameLines(val lines: List<String>) : ConflictPart
