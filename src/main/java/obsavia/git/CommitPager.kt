/*
 * Pages through a repository's commit history: each load pulls up to count commits from the
 * history walk, turns them into CommitInfo and returns the whole topologically sorted list so far.
 * With a path filter, a second RevWalk re-parses each commit for its details while graphParents
 * keep the filtered walk's parents. One commit is read ahead into pending so the result can report
 * whether more remain. Stash commits are only used without a path and are added once their first
 * parent is loaded. Calling load after close fails the check.
 */
package obsavia.git

import obsavia.logic.GraphLayout
import obsavia.ui.t
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk

class CommitPager internal constructor(
    private val repo: GitRepo,
    val query: HistoryQuery = HistoryQuery(),
) : AutoCloseable {

    val path get() = query.path

    val startIds: List<String> = repo.historyRoots(query.refs)
    private val walk = repo.newHistoryWalk(path, startIds)
    // Separate RevWalk, only used with a path filter, to parse each commit outside the main walk
    private val originalWalk: RevWalk? = if (path != null) RevWalk(repo.repository) else null
    private val stashes = if (path == null) repo.stashCommits() else emptyList()
    private val labels: Map<String, List<RefLabel>> = repo.collectRefLabels()
    val refNames: Map<String, List<String>> = labels.mapValues { (_, v) -> v.map { it.name } }
    private val refs: List<RefTarget> = labels.entries
        .flatMap { (id, list) ->
            list.filter { it.kind != RefKind.HEAD }.map { RefTarget(it, id) }
        }
    private val currentBranch = repo.repository.branch

    private val walkOrder = ArrayList<CommitInfo>()
    private val loadedIds = HashSet<String>()
    private val attached = HashSet<String>()
    private val sorted = ArrayList<CommitInfo>()
    private var pending: RevCommit? = null
    private var exhausted = false
    private var closed = false

    val loadedCount: Int get() = walkOrder.size

    private fun next(): RevCommit? {
        // The read-ahead commit from the previous load is handed out first, so it is not lost.
        pending?.let { pending = null; return it }
        if (exhausted) return null
        return walk.next().also { if (it == null) exhausted = true }
    }

    fun load(count: Int): LoadResult {
        check(!closed) { t("Repository is closed", "仓库已关闭") }
        val chunk = ArrayList<CommitInfo>()
        var childOfLoaded = false
        repeat(count) {
            val c = next() ?: return@repeat
            val original = originalWalk?.parseCommit(c.id) ?: c
            val info = with(repo) { original.toInfo(labels[c.name] ?: emptyList()) }
                .copy(graphParents = c.parents.map { it.name })
            if (original !== c) original.disposeBody()
            c.disposeBody()
            // A parent that was already loaded means earlier sorted output may need to change, so
            // this forces a full re-sort below.
            if (info.graphParents.any { it in loadedIds }) childOfLoaded = true
            chunk.add(info)
        }
        walkOrder.addAll(chunk)
        loadedIds += chunk.map { it.id }
        // Reads one commit ahead so hasMore in the result is only true while the walk still has
        // commits.
        if (pending == null && !exhausted) pending = walk.next().also { if (it == null) exhausted = true }

        val newStashes = stashes.filter {
            it.id !in attached && it.graphParents.firstOrNull() in loadedIds
        }
        val from: Int
        // Fast path: the sorted chunk is appended, and from tells the caller only the tail
        // changed. With 100 sorted commits and a chunk of 50, from is 100.
        if (sorted.isNotEmpty() && !childOfLoaded && newStashes.isEmpty()) {
            from = sorted.size
            sorted += GraphLayout.topoSort(chunk)
        } else {
            attached += newStashes.map { it.id }
            sorted.clear()
            sorted += GraphLayout.topoSort(
                insertByTime(walkOrder, stashes.filter { it.id in attached })
            )
            // A full rebuild reports from as 0, so the whole list counts as changed.
            from = 0
        }
        return LoadResult(sorted.toList(), pending != null, currentBranch, refs, from)
    }

    override fun close() {
        if (closed) return
        closed = true
        walk.close()
        originalWalk?.close()
        repo.forget(this)
    }
}
