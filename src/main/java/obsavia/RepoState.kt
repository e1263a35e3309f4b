/*
 * Holds one loaded repository snapshot with its graph rows and commit index. create lays out all
 * commits with a new GraphBuilder; loadMore returns a new state that either extends that builder
 * or rebuilds it through create.
 */
package obsavia

import obsavia.git.CommitPager
import obsavia.git.GitRepo
import obsavia.git.LoadResult
import obsavia.logic.BranchColors
import obsavia.logic.GraphBuilder
import obsavia.logic.GraphRow

class RepoState(
    val repo: GitRepo,
    val result: LoadResult,
    val rows: List<GraphRow>,
    val headId: String?,
    val history: CommitPager? = null,
    private val layout: GraphBuilder? = null,
) {
    /** Branch colours and commit positions, computed once per snapshot. */
    val branchColors = BranchColors(result.refs)

    /**
     * Maps each commit id to its position in result.commits; a repeated id keeps its later index.
     */
    val indexById = result.commits.withIndex().associate { it.value.id to it.index }

    fun loadMore(count: Int): RepoState {
        // Throws IllegalStateException when this state was built without a pager.
        val pager = checkNotNull(history)
        val next = pager.load(count)
        val from = next.appendedFrom
        // Extend only when new commits start exactly where both this result and the layout end:
        // with 200 laid out and appendedFrom 200, only commits 200 onward are added.
        if (layout != null && from > 0 && from == result.commits.size && layout.size == from) {
            return RepoState(
                repo = repo,
                result = next,
                rows = layout.add(next.commits.subList(from, next.commits.size)),
                headId = headId,
                history = pager,
                layout = layout,
            )
        }
        // The existing layout cannot simply be extended, so rebuild it from the whole history.
        return create(repo, next, headId, pager)
    }

    companion object {
        fun create(repo: GitRepo, result: LoadResult, headId: String?, history: CommitPager? = null): RepoState {
            val layout = GraphBuilder(BranchColors(result.refs))
            return RepoState(repo, result, layout.add(result.commits), headId, history, layout)
        }
    }
}
