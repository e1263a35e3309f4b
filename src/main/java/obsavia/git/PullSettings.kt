/*
 * Records one pull's strategy, remote, branch and upstream flag; the expected head and branch
 * default to null.
 */
package obsavia.git

data class PullSettings(
    val strategy: PullStrategy,
    val remote: String,
    val branch: String,
    val setUpstream: Boolean,
    val expectedHead: String? = null,
    val expectedBranch: String? = null,
)
