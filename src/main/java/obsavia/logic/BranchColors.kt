package obsavia.logic

import obsavia.git.CommitInfo
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.git.RefTarget

/**
 * Gives each branch name a palette index, so a commit's dot and line take the
 * colour of the branch refs on that commit.
 *
 * The index is per branch name, so a local branch and its remote share a colour.
 */
class BranchColors(refs: List<RefTarget>) {

    /** commit id -> the labels painted in that commit's ref decoration. */
    private val byCommit: Map<String, List<RefLabel>> =
        refs.groupBy({ it.commitId }, { it.label })

    /**
     * Branch name -> palette index 0..7, with a remote stored under its short name. The ninth name
     * wraps to 0 and shares the first name's colour.
     */
    private val byName: Map<String, Int>

    init {
        /** The branch and remote names present, no repeats. */
        val names: List<String> =
            refs.mapNotNull { shortName(it.label) }
                .distinct()

        /** The branch you are on sorts first, then main/master, then the rest by name. */
        val current: String? =
            refs.firstOrNull { it.label.kind == RefKind.BRANCH && it.label.isCurrent }?.label?.name

        // Booleans sort false first, so the current branch leads, then main or master, then the
        // rest by name, ignoring case.
        val order = names.sortedWith(compareBy({ it != current }, { it !in setOf("main", "master") }, { it.lowercase() }))

        // The palette has 8 colours; names past that wrap around.
        byName = order.withIndex().associate { (i, n) -> n to i % LANE_COLOR_COUNT }
    }

    /** "origin/feature/x" -> "feature/x", so a remote maps onto the local branch name. */
    private fun shortName(label: RefLabel): String? = when (label.kind) {
        RefKind.BRANCH -> label.name
        // A remote with no slash yields "" and so no name. "origin/HEAD" is left out as well.
        RefKind.REMOTE -> label.name.substringAfter('/', "").takeIf { it.isNotEmpty() && it != "HEAD" }
        else -> null
    }

    fun index(label: RefLabel): Int? = shortName(label)?.let { byName[it] }

    /**
     * Local branches before remotes, and the current branch before other locals.
     */
    fun indexFor(commit: CommitInfo): Int? = indexFor(commit.refs)

    fun indexFor(commitId: String): Int? = byCommit[commitId]?.let { indexFor(it) }

    private fun indexFor(labels: List<RefLabel>): Int? {
        // The sort is stable, so the current branch moves to the front and the others keep their
        // order.
        val branches = labels.filter { it.kind == RefKind.BRANCH }.sortedBy { !it.isCurrent }
        val remotes = labels.filter { it.kind == RefKind.REMOTE }
        // Null when no label maps to a known name, e.g. when a commit carries only tags.
        return (branches + remotes).firstNotNullOfOrNull { index(it) }
    }

    /** The palette indices in use. */
    val used: Set<Int> get() = byName.values.toSet()

    companion object {
        // With no refs, every lookup gives null and [used] is empty.
        val none = BranchColors(emptyList())
    }
}
