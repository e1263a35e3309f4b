/*
 * Holds one loaded batch of commits with the branch, refs and truncation state.
 */
package obsavia.git

data class LoadResult(
    val commits: List<CommitInfo>,
    val truncated: Boolean,
    val currentBranch: String?,
    val refs: List<RefTarget>,
    val appendedFrom: Int = 0,
)
