package obsavia.git

/** A two-ref comparison. */
data class CompareRequest(
    val left: String,
    val right: String,
    val leftLabel: String = left,
    val rightLabel: String = right,
    val generation: Int = 0,
)
