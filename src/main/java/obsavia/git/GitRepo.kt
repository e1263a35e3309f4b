package obsavia.git

import obsavia.ui.t
import obsavia.ui.tools.ReflogEntry
import obsavia.ui.tools.ReflogPage
import java.io.ByteArrayOutputStream
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.blame.BlameGenerator
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevTree
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/** True when the query occurs in the message, author or a ref name, or prefixes the id, ignoring case. */
fun matchesQuery(q: String, shortMessage: String, author: String, id: String, refNames: List<String>): Boolean =
    shortMessage.contains(q, ignoreCase = true) ||
        author.contains(q, ignoreCase = true) ||
        id.startsWith(q, ignoreCase = true) ||
        refNames.any { it.contains(q, ignoreCase = true) }
fun insertByTime(commits: List<CommitInfo>, extras: List<CommitInfo>): List<CommitInfo> {
    // Assumes commits are newest first. An extra whose time equals a commit's goes before it:
    // extras 5 and 3 into commits 5, 2 give extra 5, commit 5, extra 3, commit 2.
    if (extras.isEmpty()) return commits
    val pending = extras.sortedByDescending { it.commitTimeSeconds }
    val result = ArrayList<CommitInfo>(commits.size + extras.size)
    var next = 0
    for (commit in commits) {
        while (next < pending.size && pending[next].commitTimeSeconds >= commit.commitTimeSeconds) result.add(pending[next++])
        result.add(commit)
    }
    while (next < pending.size) result.add(pending[next++])
    return result
}

/** Full names of the refs that have a reflog, HEAD first. */
fun loadReferences(repo: GitRepo): List<String> = repo.repository.refDatabase.refs.map { it.name }.sorted()
    .filter { repo.repository.getReflogReader(it)?.lastEntry != null }

/**
 * JGit wrapper for read-only repo inspection. All methods are synchronous.
 *
 * The repository is opened via `findGitDir`, so pointing at a subdirectory works.
 */
class GitRepo private constructor(val repository: Repository) : AutoCloseable {

    private val pagers = ArrayList<CommitPager>()

    /**
     * Bare repositories have no working tree, so callers get null.
     */
    val workTree: File? get() = if (repository.isBare) null else repository.workTree
    val displayName: String get() = workTree?.name ?: repository.directory.name

    fun openHistory(path: String? = null): CommitPager = openHistory(HistoryQuery(path = path))

    fun openHistory(query: HistoryQuery): CommitPager =
        synchronized(pagers) { CommitPager(this, query).also(pagers::add) }

    internal fun forget(pager: CommitPager) = synchronized(pagers) { pagers.remove(pager) }

    /** Loads one page of history through a throwaway [CommitPager]. */
    fun loadCommits(limit: Int = PAGE_SIZE): LoadResult = CommitPager(this).use { it.load(limit) }

    internal fun historyRoots(refs: Set<String> = emptySet()): List<String> {
        if (refs.isNotEmpty()) {
            return refs.sorted().map { name ->
                require(name.startsWith("refs/heads/") || name.startsWith("refs/remotes/")) {
                    "Use a full branch reference: $name"
                }
                // Names are sorted for a stable order; two branches on the same commit yield one
                // id.
                repository.exactRef(name)?.objectId?.name
                    ?: throw HistoryScopeException(t("Selected reference no longer exists: $name", "所选引用已不存在：$name"))
            }.distinct()
        }
        // heads+remotes+tags+HEAD; annotated tags are peeled later by the walk.
        val refs = repository.refDatabase.getRefsByPrefix(
            Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS,
        ).mapNotNull { it.objectId?.name }
        val head = repository.resolve(Constants.HEAD)?.name
        // HEAD is added so a detached HEAD's commits are walked too; distinct drops repeats.
        return (refs + listOfNotNull(head)).distinct()
    }

    internal fun newHistoryWalk(path: String? = null, startIds: List<String>? = null): RevWalk {
        val walk = RevWalk(repository)
        if (path != null) walk.treeFilter = AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF)
        // Passing true adds this ordering to the walk's existing sort flags instead of replacing
        // them.
        walk.sort(RevSort.COMMIT_TIME_DESC, true)
        (startIds ?: historyRoots())
            .map { ObjectId.fromString(it) }.distinct().forEach {
                // Annotated tags peel to their commit here; a ref whose object is missing or peels
                // to a tree or blob is skipped instead of failing the whole walk.
                val commit = runCatching { walk.peel(walk.parseAny(it)) as? RevCommit }.getOrNull()
                if (commit != null) walk.markStart(commit)
            }
        return walk
    }

    /**
     * Walks history on demand and returns ids of commits whose summary, author, id or ref
     * labels match [query] (newest first). Bounded by [limit] and cooperatively cancellable;
     * the result is marked incomplete when the walk stopped early.
     */
    fun searchCommits(
        query: String, limit: Int = MAX_SEARCH_RESULTS, path: String? = null,
        cancelled: () -> Boolean = { false }, startIds: List<String>? = null,
        refNames: Map<String, List<String>>? = null
    ): SearchResult {
        val q = query.trim()
        // A blank query is a finished search with no hits, not a walk that matches everything.
        if (q.isEmpty()) return SearchResult(emptyList(), true)
        val labels = refNames ?: collectRefLabels().mapValues { (_, value) -> value.map(RefLabel::name) }
        val ids = ArrayList<String>()
        newHistoryWalk(path, startIds).use { walk ->
            while (true) {
                // Checked before each step, so cancelling or reaching the limit marks the result
                // incomplete even if no commits were left to walk.
                if (cancelled() || ids.size >= limit) return SearchResult(ids, false)
                val commit = walk.next() ?: break
                if (matchesQuery(q, commit.shortMessage, commit.authorIdent.name, commit.name,
                        labels[commit.name].orEmpty())) ids.add(commit.name)
            }
        }
        return SearchResult(ids, true)
    }

    fun isReachable(id: String, starts: List<String>): Boolean = starts.any { start ->
        RevWalk(repository).use { walk ->
            val target = walk.parseCommit(ObjectId.fromString(id))
            // A start that does not peel to a commit only counts as not reaching; a target that is
            // not a commit throws.
            val source = walk.peel(walk.parseAny(ObjectId.fromString(start))) as? RevCommit ?: return@any false
            walk.isMergedInto(target, source)
        }
    }

    fun commit(id: String): CommitInfo {
        RevWalk(repository).use { walk ->
            val commit = walk.parseCommit(ObjectId.fromString(id))
            val refs = collectRefLabels()[id] ?: emptyList()
            return commit.toInfo(refs)
        }
    }

    /** Newest reflog entries of a full reference name; one extra entry is read to tell whether more exist. */
    internal fun reflog(ref: String = "HEAD", limit: Int = 200): ReflogPage {
        require(ref == "HEAD" || ref.startsWith("refs/")) { "Expected a full reference name" }
        require(limit > 0)
        // One entry past the limit is read only to fill the "more" flag; with limit 200 and 201
        // entries read, 200 are returned and the flag is true. A ref without a reflog gives an
        // empty page.
        val entries = repository.getReflogReader(ref)?.getReverseEntries(limit + 1).orEmpty()
        return ReflogPage(entries.take(limit).map { entry ->
            ReflogEntry(ref, entry.oldId.name, entry.newId.name, entry.comment, entry.who.name,
                entry.who.whenAsInstant.toEpochMilli())
        }, entries.size > limit)
    }

    /**
     * Change list for a commit versus its [parentIndex]-th parent. For a root commit the
     * diff is against the empty tree (every file reports as ADD). Throws if the requested
     * parent does not exist (e.g. a merge commit pointed at parent #3).
     */
    fun changes(commitId: String, parentIndex: Int = 0): List<FileChange> {
        RevWalk(repository).use { walk ->
            val commit = walk.parseCommit(ObjectId.fromString(commitId))
            // Root commits ignore parentIndex and diff against the empty tree. A two-parent merge
            // asked for index 2 throws, and the message shows it 1-based as parent #3.
            if (commit.parentCount != 0 && parentIndex !in 0 until commit.parentCount)
                throw IllegalArgumentException(
                    t("Commit ${commit.name.take(7)} has no parent #${parentIndex + 1}",
                        "提交 ${commit.name.take(7)} 没有第 ${parentIndex + 1} 个父提交"))
            val oldTree = if (commit.parentCount > 0) walk.parseCommit(commit.getParent(parentIndex)).tree else null
            return changesBetweenTrees(oldTree, commit.tree)
        }
    }

    /** Changes between the trees of two revisions; a `null` [oldId] compares against the empty tree. */
    fun changesBetween(oldId: String?, newId: String): List<FileChange> = RevWalk(repository).use { walk ->
        changesBetweenTrees(oldId?.let { walk.parseTree(repository.resolve("$it^{tree}")) },
            walk.parseTree(repository.resolve("$newId^{tree}")))
    }

    private fun changesBetweenTrees(oldTree: RevTree?, newTree: RevTree): List<FileChange> {
        DiffFormatter(DisabledOutputStream.INSTANCE).use { df ->
            df.setRepository(repository)
            df.setDiffComparator(RawTextComparator.DEFAULT)
            df.isDetectRenames = true
            // Renames are paired only when the files are at least 50% similar; less similar pairs
            // stay as a delete plus an add.
            df.renameDetector.renameScore = 50
            return df.scan(oldTree, newTree).map { entry ->
                val edits = df.toFileHeader(entry).toEditList()
                FileChange(
                    type = entry.changeType,
                    oldPath = entry.oldPath, newPath = entry.newPath,
                    additions = edits.sumOf { it.lengthB },
                    deletions = edits.sumOf { it.lengthA },
                    entry = entry,
                )
            }
        }
    }

    /** Commits that touched [path], newest first, starting at [commitId]. */
    fun fileHistory(commitId: String, path: String, limit: Int = MAX_FILE_HISTORY): List<CommitInfo> {
        RevWalk(repository).use { original ->
            return Git(repository).log()
                .add(ObjectId.fromString(commitId))
                .addPath(path)
                .setMaxCount(limit)
                .call()
                .map { commit ->
                    // log() streams through its own RevWalk; reparse into ours so we can
                    // properly dispose the body after toInfo().
                    val c = original.parseCommit(commit.id)
                    // The body is released only after toInfo has copied the message fields it
                    // needs.
                    c.toInfo(emptyList()).also { c.disposeBody() }
                }
        }
    }

    /** Per-line provenance, following file renames. */
    fun blame(commitId: String, path: String): List<BlameLine> =
        BlameGenerator(repository, path).use { blame ->
            blame.setFollowFileRenames(true)
            blame.renameDetector.renameScore = 50
            blame.push(null, ObjectId.fromString(commitId))
            // A null blame result yields no lines instead of an error.
            val result = blame.computeBlameResult() ?: return emptyList()
            val contents = result.resultContents
            (0 until contents.size()).map { index ->
                val source = result.getSourceCommit(index)
                BlameLine(index + 1, contents.getString(index), source.name, source.authorIdent.name,
                    source.authorIdent.whenAsInstant.epochSecond, result.getSourcePath(index),
                    result.getSourceLine(index) + 1)
            }
        }

    /** Returns the unified diff text for one file in a change set. */
    fun diffText(change: FileChange): String {
        val out = ByteArrayOutputStream()
        DiffFormatter(out).use { df ->
            df.setRepository(repository)
            df.setDiffComparator(RawTextComparator.DEFAULT)
            df.format(change.entry)
        }
        val text = out.toString(Charsets.UTF_8)
        // The limit counts characters, not bytes. The trailing note gives the full length before
        // truncation.
        return if (text.length > MAX_DIFF_CHARS)
            text.take(MAX_DIFF_CHARS) + t("\n\n… diff too large, truncated (${text.length} characters)", "\n\n… diff 过大，已截断（${text.length} 字符）")
        else text
    }

    /**
     * Stash entries as commit snapshots labelled `stash@{n}`. The summary drops everything up
     * to the first ": " and only the first parent (the base commit) is kept for the graph.
     * Any failure yields an empty list.
     */
    internal fun stashCommits(): List<CommitInfo> = runCatching {
        Git(repository).stashList().call().mapIndexed { index, commit ->
            val full = commit.shortMessage
            commit.toInfo(listOf(RefLabel("stash@{$index}", RefKind.STASH)))
                .copy(shortMessage = full.substringAfter(": ", full),
                    graphParents = listOfNotNull(commit.parents.firstOrNull()?.name))
        }
    }.getOrElse { emptyList() }

    /** Text snapshot of HEAD and every ref, for cheap change detection. */
    fun refsSnapshot(): String = buildString {
        // When HEAD is detached this is a raw id, so moving a detached HEAD also changes the
        // snapshot.
        append(repository.fullBranch).append('\n')
        repository.refDatabase.refs.sortedBy { it.name }
            .forEach { append(it.name).append(' ').append(it.objectId?.name ?: it.target?.name).append('\n') }
    }

    /** Ahead/behind vs each local branch's upstream, plus the tip commit time. */
    fun branchSync(): Map<String, BranchSync> = RevWalk(repository).use { walk ->
        repository.refDatabase.getRefsByPrefix(Constants.R_HEADS).associate { ref ->
            val name = ref.name.removePrefix(Constants.R_HEADS)
            // No upstream, or a failed lookup, leaves ahead and behind null; an unparseable tip
            // gives time 0.
            val status = runCatching { BranchTrackingStatus.of(repository, name) }.getOrNull()
            val time = runCatching { walk.parseCommit(ref.objectId).commitTime.toLong() }.getOrNull() ?: 0L
            name to BranchSync(status?.aheadCount, status?.behindCount, time)
        }
    }

    data class BranchSync(val ahead: Int?, val behind: Int?, val lastCommitSeconds: Long)

    internal fun collectRefLabels(): Map<String, List<RefLabel>> {
        val labels = HashMap<String, MutableList<RefLabel>>()
        val currentBranch = repository.fullBranch
        /**
         * A detached HEAD gives a bare id here, not a refs/ name.
         */
        val detached = currentBranch != null && !currentBranch.startsWith("refs/")
        for (ref in repository.refDatabase.refs) {
            val label = when {
                ref.name.startsWith(Constants.R_HEADS) -> RefLabel(
                    name = ref.name.removePrefix(Constants.R_HEADS),
                    kind = RefKind.BRANCH, isCurrent = ref.name == currentBranch)

                ref.name.startsWith(Constants.R_REMOTES) ->
                    if (ref.name.endsWith("/HEAD")) null else RefLabel(
                        name = ref.name.removePrefix(Constants.R_REMOTES), kind = RefKind.REMOTE)

                ref.name.startsWith(Constants.R_TAGS) -> RefLabel(
                    name = ref.name.removePrefix(Constants.R_TAGS), kind = RefKind.TAG)
                else -> null
            } ?: continue
            val peeled = repository.refDatabase.peel(ref)
            // Labels are keyed by the peeled commit id, so an annotated tag lands on its commit,
            // not on the tag object.
            val target = (peeled.peeledObjectId ?: peeled.objectId)?.name ?: continue
            labels.getOrPut(target) { mutableListOf() }.add(label)
        }
        if (detached) repository.resolve(Constants.HEAD)?.let {
            // Inserted first so HEAD leads that commit's labels.
            labels.getOrPut(it.name) { mutableListOf() }.add(0, RefLabel("HEAD", RefKind.HEAD, isCurrent = true))
        }
        return labels
    }

    internal fun RevCommit.toInfo(refs: List<RefLabel>) = CommitInfo(
        id = name,
        parents = parents.map { it.name },
        shortMessage = shortMessage,
        fullMessage = fullMessage,
        author = authorIdent.name,
        email = authorIdent.emailAddress,
        timeSeconds = authorIdent.whenAsInstant.epochSecond,
        refs = refs.sortedBy { it.kind.ordinal },
        committer = committerIdent.name,
        committerEmail = committerIdent.emailAddress,
        commitTimeSeconds = commitTime.toLong(),
    )

    override fun close() {
        // Iterates over a copy because closing a pager may remove it from the list through forget.
        synchronized(pagers) { pagers.toList().forEach(CommitPager::close) }
        // Closed only after every open pager has been closed.
        repository.close()
    }

    companion object {
        const val PAGE_SIZE = 2000
        const val MAX_SEARCH_RESULTS = 5000
        const val MAX_DIFF_CHARS = 1_000_000
        const val MAX_FILE_HISTORY = 500

        fun open(dir: File): GitRepo {
            val builder = FileRepositoryBuilder()
                .readEnvironment()
                .findGitDir(dir.canonicalFile)
            // findGitDir leaves gitDir null when no repository is found in dir or any of its
            // parents.
            if (builder.gitDir == null)
                throw IllegalArgumentException(t("Not a git repository: ${dir.absolutePath}", "不是 git 仓库：${dir.absolutePath}"))
            return GitRepo(builder.setMustExist(true).build())
        }

        /** Creates an empty repository with [dir] as its working tree (`git init`). */
        fun init(dir: File) = Git.init().setDirectory(dir).call().close()
    }
}
