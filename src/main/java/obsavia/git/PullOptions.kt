/*
 * Gathers pull choices: strategy, remotes, current branch, head, an optional upstream and
 * string-keyed branch lists.
 */
package obsavia.git

data class PullOptions(
    val strategy: PullStrategy,
    val remotes: List<String>,
    val current: String,
    val upstreamRemote: String?,
    val upstreamBranch: String?,
    val branches: Map<String, List<String>>,
    val head: String,
)
