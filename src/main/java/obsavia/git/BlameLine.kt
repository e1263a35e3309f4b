package obsavia.git

/** One annotated line: where it came from, and who last touched it. */
data class BlameLine(
    val lineNo: Int,
    val text: String,
    val commitId: String,
    val author: String,
    val timeSeconds: Long,
    /** The file the line came from; empty by default. */
    val sourcePath: String = "",
    /** The line number in [sourcePath]; defaults to [lineNo]. */
    val sourceLine: Int = lineNo,
)
