package obsavia

/** Commit indices of a repository state that match a query. */
class Filtered(
    val state: RepoState,
    val query: String,
    val indices: List<Int>,
)
