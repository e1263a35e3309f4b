/*
 * Compares two revisions of a repository by resolving both to commit ids and refusing shallow
 * repositories. It then records the left-only and right-only commit counts and every merge base.
 * One newest-first walk per side pages through commits reachable from that tip but not the other.
 * Every public method is synchronized and refuses work after close, which releases both walks and
 * the repository only once.
 */
package obsavia.git

import obsavia.logic.DiffSources
import obsavia.logic.diffSources
import obsavia.ui.t
import java.io.File
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter

class ComparisonSession private constructor(
    val repo: GitRepo,
    val request: CompareRequest
) : AutoCloseable {
    private class Cursor(val walk: RevWalk, val count: Long) {
        var seen = 0L
        var failed = false
    }
    val a: String
    val b: String
    val counts: List<Long>
    val bases: List<String>
    private val left: Cursor
    private val right: Cursor
    private var closed = false

    init {
        // The ^{commit} suffix peels a tag or other ref down to its commit, and null becomes an
        // error naming the label.
        a = repo.repository.resolve(request.left + "^{commit}")?.name ?: error(t("${request.leftLabel} not found", "找不到 ${request.leftLabel}"))
        b = repo.repository.resolve(request.right + "^{commit}")?.name ?: error(t("${request.rightLabel} not found", "找不到 ${request.rightLabel}"))
        if (GitCli(repo.workTree ?: repo.repository.directory).read("rev-parse", "--is-shallow-repository").trim() != "false") error(t("Comparison needs complete history; shallow repository cannot determine all ancestors.", "对比需要完整历史；浅仓库无法确定全部祖先。"))
        // Symmetric-difference output is two numbers, left-only then right-only: "3\t5" becomes
        // [3, 5], read as counts[0] and counts[1] below.
        counts = GitCli(repo.workTree ?: repo.repository.directory).read("rev-list", "--left-right", "--count", "$a...$b").trim().split(Regex("\\s+")).map { it.toLong() }
        // With the MERGE_BASE filter and both tips as starts, the walk yields the merge bases. The
        // list is empty for unrelated histories and may hold several.
        bases = RevWalk(repo.repository).use { walk ->
            walk.setRevFilter(RevFilter.MERGE_BASE)
            walk.markStart(walk.parseCommit(ObjectId.fromString(a)))
            walk.markStart(walk.parseCommit(ObjectId.fromString(b)))
            buildList {
                while (true) {
                    val c = walk.next() ?: break
                    add(c.name)
                }
            }
        }
        // Each cursor starts at one tip, excludes the other and is bounded by that side's count.
        left = cursor(a, b, counts[0]); right = cursor(b, a, counts[1])
    }
    private fun cursor(start: String, exclude: String, count: Long) = Cursor(RevWalk(repo.repository).also { walk->
        walk.sort(RevSort.COMMIT_TIME_DESC)
        walk.markStart(walk.parseCommit(ObjectId.fromString(start)))
        walk.markUninteresting(walk.parseCommit(ObjectId.fromString(exclude)))
    }, count)
    @Synchronized fun load(leftSide: Boolean, count: Int = 200): ComparePage {
        if (closed) error("Comparison was closed")
        val cursor = if (leftSide) left else right
        if (cursor.failed) error("Comparison page failed; refresh to rebuild the cursor")
        return try {
            // disposeBody frees the message buffer once the commit is converted, and seen
            // accumulates across pages.
            val commits = buildList { while (size < count) { val c = cursor.walk.next() ?: break; add(with(repo) { c.toInfo(emptyList()) }); c.disposeBody(); cursor.seen++ } }
            // hasMore compares the total emitted so far: with count 450, a second page of 200
            // leaves seen 400, so more remain.
            ComparePage(commits, cursor.seen < cursor.count)
        } catch (e: Exception) { cursor.failed = true; throw e }
    }
    @Synchronized fun files(endpoint: Boolean, base: String?): List<FileChange> {
        check(!closed)
        // The non-endpoint view needs a base that is one of the merge bases. Without bases, or for
        // the endpoint view, files are compared from a to b.
        val from = if (!endpoint && bases.isNotEmpty()) checkNotNull(base).also { require(it in bases) } else a
        return repo.changesBetween(from, b)
    }
    @Synchronized fun sources(file: FileChange): DiffSources {
        check(!closed); return diffSources(repo, file)
    }
    @Synchronized fun diff(file: FileChange): String {
        check(!closed)
        return repo.diffText(file)
    }
    @Synchronized override fun close() { if (!closed) { closed = true; left.walk.close(); right.walk.close(); repo.close() } }
    companion object {
        fun open(directory: File, request: CompareRequest): ComparisonSession {
            val repo = GitRepo.open(directory)
            // The session owns the repository, so a failed constructor closes it here.
            return try { ComparisonSession(repo, request) } catch (e: Exception) { repo.close(); throw e }
        }
    }
}
