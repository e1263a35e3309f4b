/*
 * Holds command output, an optional failure and lessons; ok means no failure.
 */
package obsavia.git

data class GitResult(
    val failure: GitFailure?,
    val output: String,
    val lessons: List<GitLesson> = emptyList(),
) {
    val ok: Boolean get() = failure == null
}
