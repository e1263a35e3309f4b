/*
 * Commit, path and line range; lastLine defaults to firstLine.
 */
package obsavia.git

data class TraceLocation(
    val commit: String,
    val path: String,
    val firstLine: Int = 0,
    val lastLine: Int = firstLine,
)
