package obsavia.logic

import obsavia.git.CommitInfo

/** Number of lane colors the graph cycles through. */
const val LANE_COLOR_COUNT = 8

object GraphLayout {
    /**
     * Order commits so a commit appears after all of its children that are in
     * the list.
     */
    fun topoSort(commits: List<CommitInfo>): List<CommitInfo> {
        val byId = commits.associateBy { it.id }
        // Unemitted children per commit: a commit waits until all its children
        // have been emitted.
        val pending = HashMap<String, Int>()
        // Each parent is counted once per child, matching the single decrement made when that
        // child is emitted; parents outside the list are never counted.
        for (c in commits) for (p in c.graphParents.distinct()) if (p in byId) pending.merge(p, 1, Int::plus)
        val out = ArrayList<CommitInfo>(commits.size)
        val delayed = HashSet<String>()
        val stack = ArrayDeque<CommitInfo>()
        for (head in commits) {
            stack.addLast(head)
            // Explicit stack so a long first-parent chain can't overflow the JVM.
            while (stack.isNotEmpty()) {
                val c = stack.removeLast()
                // A commit whose children are not all emitted is set aside rather than emitted.
                if ((pending[c.id] ?: 0) > 0) {
                    // Pushed again once its last child is emitted.
                    delayed.add(c.id)
                    continue
                }
                out.add(c)
                for (p in c.graphParents.distinct()) {
                    val n = pending[p] ?: continue
                    pending[p] = n - 1
                    // Only a parent already popped and set aside is pushed back; any other parent
                    // is emitted later, when the outer loop reaches it.
                    if (n - 1 == 0 && delayed.remove(p)) stack.addLast(byId.getValue(p))
                }
            }
        }
        return out
    }

    /** One-shot layout over a complete commit list. */
    fun compute(
        commits: List<CommitInfo>,
        colors: BranchColors = BranchColors.none,
    ): List<GraphRow> = GraphBuilder(colors).add(commits)
}
