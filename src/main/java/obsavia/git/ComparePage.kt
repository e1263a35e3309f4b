package obsavia.git

/** One page of commits from a comparison. */
data class ComparePage(
    val commits: List<CommitInfo>,
    val hasMore: Boolean,
)
