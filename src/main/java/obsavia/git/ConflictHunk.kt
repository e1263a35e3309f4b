/*
 * One conflict block. lines returns the chosen side, with BOTH giving ours followed by theirs.
 */
package obsavia.git

data class ConflictHunk(
    val ours: List<String>,
    val theirs: List<String>,
    val base: List<String>? = null,
    val original: List<String> = emptyList()
) : ConflictPart {
    fun lines(choice: Choice) = when (choice) {
        Choice.OURS -> ours
        Choice.THEIRS -> theirs
        Choice.BOTH -> ours + theirs
    }
}
