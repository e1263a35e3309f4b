package obsavia.git

import obsavia.logic.IgnoreTarget
import obsavia.logic.appendIgnoreRules
import obsavia.ui.t
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * Talks to the user's `git` binary.
 *
 * Reads return parsed results; mutations are thin wrappers over git commands
 * that run through the operation coordinator.
 */
class GitCli(val workTree: File, private val isolated: Boolean = false) {
    private class GitDirs(val own: File, val common: File)

    /** The repository's own and common Git directories, as Git reports them. */
    private val gitDirs: GitDirs by lazy {
        /**
         * Both paths may be relative to the working tree. If rev-parse fails, ".git" is assumed.
         */
        val output = capture("rev-parse", "--git-dir", "--git-common-dir")?.lines().orEmpty()
        val own = workTree.resolve(output.getOrElse(0) { ".git" })
        /**
         * Without a second line the common directory equals the own directory. In a linked
         * worktree they differ, and the stash reflog and info/exclude live in the common one.
         */
        GitDirs(own, output.getOrNull(1)?.let { workTree.resolve(it) } ?: own)
    }

    internal val coordinator by lazy { OperationCoordinator(this) }

    @Volatile private var stashCache: Pair<Pair<Long, Long>, List<StashEntry>>? = null

    internal fun atPath(path: File): GitCli = GitCli(path, isolated)

    /**
     * Pushes [branch] to its recorded upstream, or to origin with `-u` when it
     * has none.
     */
    fun pushBranch(branch: String): GitResult {
        capture("rev-parse", "-q", "--verify", "refs/heads/$branch") ?: return GitResult(
            GitFailure.OTHER,
            t("Branch $branch doesn't exist", "分支 $branch 不存在"),
        )
        // "." names the local repository as upstream, which is not a remote to push to.
        val remote = config("branch.$branch.remote")?.takeIf { it.isNotBlank() && it != "." }
        val mergeRef = config("branch.$branch.merge")?.takeIf { it.startsWith("refs/heads/") }
        if (remote != null && mergeRef != null) {
            // An explicit refspec keeps push.default from choosing the target. --no-follow-tags
            // keeps tags from following even when push.followTags is set.
            return network("push", "--no-follow-tags", "--", remote, "refs/heads/$branch:$mergeRef")
        }
        if (read("remote").lines().none { it == "origin" }) {
            return GitResult(
                GitFailure.OTHER,
                t("This repository has no remote named origin to push to", "这个仓库没有名为 origin 的远程，无法推送"),
            )
        }
        return network(
            "push",
            "--no-follow-tags",
            "-u",
            "--",
            "origin",
            "refs/heads/$branch:refs/heads/$branch",
        )
    }

    /** State captured before the confirmation dialog, so Git re-checks its lease. */
    internal fun prepareBranchForcePush(branch: String): BranchForcePush? {
        val refname = "refs/heads/$branch"
        val output = capture(
            "for-each-ref",
            "--format=%(refname)%00%(upstream:remotename)%00%(upstream:remoteref)%00%(upstream)",
            "--",
            refname,
        ) ?: return null
        val fields = output.lineSequence()
            .firstOrNull { it.startsWith("$refname\u0000") }
            ?.split('\u0000', limit = 4)
            ?: return null
        val remote = fields[1]
        val remoteRef = fields[2]
        val expected = fields[3]
        // No lease plan when the upstream is a local branch ("."), is not a branch on the remote,
        // or is missing.
        if (remote.isEmpty() || remote == "." || !remoteRef.startsWith("refs/heads/") || expected.isEmpty()) return null
        // Resolved to a commit id now, so the lease compares against the remote state seen before
        // confirmation, not whatever a later fetch moves the tracking ref to. --end-of-options
        // keeps a ref starting with "-" from being read as an option.
        val expectedRemote = capture("rev-parse", "--verify", "--end-of-options", "$expected^{commit}") ?: return null
        return BranchForcePush(branch, remote, remoteRef, expectedRemote)
    }

    /** Applies an explicitly confirmed plan; Git independently verifies its lease. */
    internal fun pushBranch(plan: BranchForcePush): GitResult = network(
        "push",
        "--no-follow-tags",
        "--force-with-lease=${plan.remoteRef}:${plan.expectedRemote}",
        "--",
        plan.remote,
        "refs/heads/${plan.branch}:${plan.remoteRef}",
    )

    /**
     * Pushes the current branch; without an upstream yet, pushes to origin
     * with `-u`.
     */
    fun push(force: Boolean = false): GitResult {
        val branch = capture("symbolic-ref", "--short", "-q", "HEAD")
            ?: return GitResult(
                GitFailure.OTHER,
                t("Not on any branch, so there's nothing to push", "现在不在任何分支上，无法推送"),
            )
        val hasUpstream = capture("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{upstream}") != null
        val guard = if (force) arrayOf("--force-with-lease") else emptyArray()
        return if (hasUpstream) network("push", *guard) else network("push", *guard, "-u", "origin", branch)
    }

    /**
     * Switches to, or creates, a local branch from a remote ref.
     *
     * Remote names come from `git remote`, not from splitting at the first `/`:
     * remote names can contain slashes. Using the longest known remote prefix is enough.
     */
    fun checkoutRemote(remoteBranch: String): GitResult {
        // With remotes "a" and "a/b", "a/b/main" resolves to "a/b" and local branch "main".
        val remote = read("remote").lines()
            .filter { it.isNotBlank() && remoteBranch.startsWith("$it/") }
            .maxByOrNull { it.length }
            ?: return GitResult(
                GitFailure.OTHER,
                t("Unknown remote for $remoteBranch", "找不到 $remoteBranch 所属的远程"),
            )
        val local = remoteBranch.removePrefix("$remote/")
        // An existing local branch is switched to as it is, not reset to the remote ref.
        return if (capture("rev-parse", "-q", "--verify", "refs/heads/$local") != null) run("switch", local)
        else run("switch", "-c", local, "--track", "refs/remotes/$remoteBranch")
    }

    /**
     * "." is the local repository; `git remote` never lists it.
     */
    fun fetch(remote: String? = null): GitResult =
        if (remote == null) network("fetch")
        else if (remote == "." || remote in read("remote").lines()) network("fetch", "--", remote)
        else GitResult(GitFailure.OTHER, "Unknown remote")

    /** `--` ends option parsing, so a URL can't be read as an option. */
    fun clone(url: String, folder: String): GitResult = network("clone", "--", url, folder)

    /** Returns `null` without throwing when a key is unset. */
    fun config(key: String): String? = capture("config", "--get", key)

    /**
     * `--no-optional-locks` keeps the read from taking Git's optional index lock.
     * A failed read throws instead of being mistaken for a clean tree.
     */
    fun status(): List<WorkingFile> {
        val (code, output) = exec(
            listOf("--no-optional-locks", "status", "--porcelain", "-z", "--untracked-files=all"),
        )
        if (code != 0) throw IllegalStateException(output)
        return parseStatus(output)
    }

    /** Like [status], but also lists ignored entries. */
    fun treeStatus(): List<WorkingFile> {
        val (code, output) = exec(
            listOf(
                "--no-optional-locks",
                "status",
                "--porcelain",
                "-z",
                "--untracked-files=all",
                "--ignored=matching",
            ),
        )
        if (code != 0) throw IllegalStateException(output)
        return parseStatus(output)
    }

    fun stage(file: WorkingFile): GitResult = stage(listOf(file))
    fun unstage(file: WorkingFile): GitResult = unstage(listOf(file))
    fun discard(file: WorkingFile): GitResult = discard(listOf(file))

    fun stage(files: List<WorkingFile>): GitResult = onPaths(listOf("add"), files)

    /** Before the first commit there is no HEAD to restore from, so the paths are removed from the index. */
    fun unstage(files: List<WorkingFile>): GitResult =
        if (hasCommits()) onPaths(listOf("restore", "--staged"), files)
        else onPaths(listOf("rm", "--cached", "-q"), files)

    fun discard(files: List<WorkingFile>): GitResult {
        val (untracked, tracked) = files.partition { it.untracked }
        return coordinator.execute(OperationRequest(OperationKind.FILE)) {
            // Untracked files are deleted only after the tracked restore succeeds.
            val restored = onPaths(listOf("restore"), tracked)
            if (!restored.ok) return@execute restored
            // Every batch of untracked files is cleaned; the first failure is reported.
            untracked.chunked(CLEAN_BATCH).map { batch ->
                run("clean", "-f", "-q", "--", *batch.map { literal(it.path) }.toTypedArray())
            }.firstOrNull { !it.ok } ?: GitResult(null, "")
        }
    }

    /** Paths go to Git on stdin as NUL-separated literal pathspecs. */
    private fun onPaths(command: List<String>, files: List<WorkingFile>): GitResult {
        // An empty selection succeeds without running Git.
        if (files.isEmpty()) return GitResult(null, "")
        // Reading pathspecs from stdin avoids command-line length limits and allows any path byte
        // except NUL.
        val args = command + listOf("--pathspec-from-file=-", "--pathspec-file-nul")
        val input = files.joinToString("") { literal(it.path) + "\u0000" }.toByteArray()
        return coordinator.execute(OperationRequest.command(args)) {
            // The teaching entry shows the intervention, not every file in a large selection.
            val shown = files.take(TEACH_PATHS).map { literal(it.path) } +
                if (files.size > TEACH_PATHS) listOf("...") else emptyList()
            // With 25 files the entry shows 20 literal paths followed by "...".
            Teaching.command(command + "--" + shown)
            // teach stays false so this command isn't recorded a second time.
            raw(args, input).result()
        }
    }

    /** An untracked file is diffed against `/dev/null` with `--no-index`. */
    fun diff(file: WorkingFile, staged: Boolean): String {
        val args = when {
            // --no-index compares two plain files, not pathspecs, so the path is not given the
            // literal prefix.
            file.untracked -> listOf(
                "diff", "--no-color", "--no-ext-diff", "--no-textconv", "--no-index", "--", "/dev/null", file.path,
            )
            staged -> listOf(
                "diff", "--no-color", "--no-ext-diff", "--no-textconv", "--cached", "--", literal(file.path),
            )
            else -> listOf(
                "diff", "--no-color", "--no-ext-diff", "--no-textconv", "--", literal(file.path),
            )
        }
        // Only the first 1,000,000 characters are kept.
        return exec(args).second.take(GitRepo.MAX_DIFF_CHARS)
    }

    fun commit(message: String, amend: Boolean): GitResult =
        if (amend) run("commit", "--amend", "-m", message) else run("commit", "-m", message)

    /**
     * Commits only the selected paths and leaves every other staged change staged.
     *
     * A renamed file carries both sides: staging only one would leave the other
     * side staged and out of scope.
     */
    fun commitOnly(message: String, files: List<WorkingFile>): GitResult {
        require(files.isNotEmpty()) { "Nothing to commit" }
        // Taken from the selection before expansion, so an added rename source is never registered
        // with intent-to-add.
        val registering = files.filter { it.untracked }

        // A rename's old path is committed too, so the rename is recorded as a whole.
        val expanded = files.flatMap { file ->
            val origin = file.oldPath
            // The old-path entry has oldPath cleared so it is never expanded again. distinctBy
            // keeps the first occurrence, so an old path the user also selected is passed once.
            if (origin != null && (file.index == 'R' || file.worktree == 'R')) {
                listOf(file, file.copy(path = origin, oldPath = null))
            } else {
                listOf(file)
            }
        }.distinctBy { it.path }

        // Paths the user picked, before expansion; anything else in expanded is a rename source.
        val selected = files.map { it.path }.toSet()
        // Observation and clicking commit are separate steps; another process can
        // recreate a rename source before the write lock is acquired.
        return coordinator.execute(OperationRequest(OperationKind.COMMIT)) {
            // commit --only records the working-tree state of every path it is given, so a file
            // back at a rename's old path would be committed in place of that path's removal.
            // NOFOLLOW_LINKS makes even a dangling symbolic link there count as present.
            val moved = expanded.firstOrNull { it.path !in selected && Files.exists(workTree.toPath().resolve(it.path), LinkOption.NOFOLLOW_LINKS) }
            if (moved != null) {
                return@execute GitResult(
                    GitFailure.OTHER,
                    t(
                        "\"${moved.path}\" was renamed, but something exists at its old path again. Check it too, or move it away, then commit.",
                        "“${moved.path}”已重命名，但原路径又有了文件。请一并勾选，或先移走它再提交。",
                    ),
                )
            }
            // Untracked files not yet in the index get an intent-to-add entry so
            // `commit --only` can see them; that entry is rolled back if adding
            // or committing fails.
            val tracked = if (registering.isEmpty()) emptySet() else read("ls-files", "--cached", "-z")
                .split('\u0000').toSet()
            // Only paths missing from the index get intent-to-add entries, so a rollback never
            // removes an entry this call didn't create.
            val intentToAdd = registering.filter { it.path !in tracked }
            val stepped = onPaths(listOf("add", "-N"), intentToAdd)
            if (!stepped.ok) return@execute rollback(intentToAdd, stepped)
            // Only the expanded paths are committed from the working tree; every other staged
            // entry stays staged.
            val result = onPaths(listOf("commit", "--only", "-m", message), expanded)
            if (result.ok) result else rollback(intentToAdd, result)
        }
    }

    /**
     * Removes the intent-to-add entries this operation registered. A removal
     * that itself fails is reported rather than swallowed.
     */
    private fun rollback(registered: List<WorkingFile>, original: GitResult): GitResult {
        // --ignore-unmatch keeps an already-removed path from failing the rollback; --cached
        // leaves the files on disk.
        val undone = onPaths(
            listOf("rm", "--cached", "-q", "--ignore-unmatch"),
            registered,
        )
        // The original failure kind is kept; a failed rollback only appends its own output.
        if (undone.ok) return original
        return original.copy(
            output = original.output +
                "\n" + t("Couldn't undo new-file registration:", "无法撤回新文件登记：") + "\n" + undone.output,
        )
    }

    fun lastCommitMessage(): String = capture("log", "-1", "--format=%B") ?: ""

    fun createBranch(name: String, commitId: String): GitResult = run("branch", "--", name, commitId)
    fun createAndSwitch(name: String, start: String): GitResult = run("switch", "-c", name, start)
    fun switchTo(branch: String): GitResult = run("switch", branch)

    /** Detaches HEAD at the given commit. */
    fun checkout(commitId: String): GitResult = run("switch", "--detach", commitId)

    fun renameBranch(from: String, to: String): GitResult = run("branch", "-m", "--", from, to)
    fun deleteBranch(name: String, force: Boolean = false): GitResult =
        run("branch", if (force) "-D" else "-d", "--", name)
    fun tag(name: String, commitId: String): GitResult = run("tag", "--", name, commitId)

    /** `--no-edit` accepts git's generated merge message without opening an editor. */
    fun merge(ref: String): GitResult =
        run("merge", "--no-edit", "--no-overwrite-ignore", "--no-autostash", ref)
    fun cherryPick(commit: CommitInfo): GitResult = run("cherry-pick", *mainlineFor(commit), commit.id)
    /** `--no-edit` keeps the revert commit message from becoming an interactive step. */
    fun revert(commit: CommitInfo, mainline: Int = 1): GitResult =
        run("revert", "--no-edit", *mainlineFor(commit, mainline), commit.id)

    /** Merge commits need `-m` with the parent to follow; other commits need nothing. */
    private fun mainlineFor(commit: CommitInfo, mainline: Int = 1): Array<String> {
        // The output is the commit followed by its parents, e.g. "c p1 p2" gives [p1, p2] and "-m
        // 1". A root commit gives no parents.
        val parents = read("rev-list", "--parents", "-n", "1", commit.id).trim().split(' ').drop(1)
        // An invalid mainline throws before any Git command changes anything.
        require(parents.size <= 1 || mainline in 1..parents.size) { "Invalid mainline parent" }
        return if (parents.size > 1) arrayOf("-m", mainline.toString()) else emptyArray()
    }

    fun reset(commitId: String, mode: ResetMode): GitResult = run("reset", mode.flag, commitId)

    fun stashList(): List<StashEntry> {
        // The stash reflog is shared by all worktrees, so it lives in the common directory.
        val log = gitDirs.common.resolve("logs/refs/stash")
        if (!log.isFile) return emptyList()

        // Cached until the stash reflog's modification time or size changes.
        val signature = log.lastModified() to log.length()
        // A matching signature returns the cached list without running Git.
        stashCache?.takeIf { it.first == signature }?.let { return it.second }
        // Fields are separated by the unit separator character (0x1f).
        val format = listOf("%gd", "%H", "%ct", "%gs").joinToString("%x1f")
        val (code, output) = exec(listOf("stash", "list", "--format=$format"))
        if (code != 0) throw IllegalStateException(output)
        // The cache is written only after a successful parse.
        return parseStashList(output).also { stashCache = signature to it }
    }

    /** Real Git directories for watching external worktree or branch operations. */
    val gitDirectories: List<File>
        get() = listOf(gitDirs.own, gitDirs.common)
            .map { it.canonicalFile }
            .distinct()

    /** The working tree is watched recursively; independent Git directories are added separately. */
    val watchRoots: List<File>
        get() {
            // Canonical paths make the prefix test hold through symbolic links. Git directories
            // inside the tree are already covered by the recursive watch.
            val work = workTree.canonicalFile
            return listOf(work) + gitDirectories.filterNot { it.toPath().startsWith(work.toPath()) }
        }

    /**
     * Saves the whole working tree: tracked changes and untracked files.
     * A blank message leaves the stash message to Git.
     */
    fun stash(message: String): GitResult =
        if (message.isBlank()) run("stash", "push", "--include-untracked")
        else run("stash", "push", "--include-untracked", "-m", message)

    /**
     * Uses Git's own stash objects: parent 1 for tracked changes,
     * parent 3 for untracked files.
     */
    fun stashFiles(entry: StashEntry): List<StashFile> {
        val tracked = parseNameStatus(
            exec(listOf("diff", "--name-status", "-z", "${entry.id}^1", entry.id)).second,
        )
        // The ^3 parent exists only when the stash included untracked files.
        val untracked = if (hasUntracked(entry)) {
            exec(listOf("ls-tree", "-r", "--name-only", "-z", "${entry.id}^3")).second
                .split('\u0000')
                .filter { it.isNotEmpty() }
                .map { StashFile(it, 'A', untracked = true) }
        } else {
            emptyList()
        }
        return tracked + untracked
    }

    fun stashDiff(entry: StashEntry, file: StashFile): String {
        // Untracked files are diffed from the empty tree, so the whole file shows as added.
        val base = if (file.untracked) EMPTY_TREE else "${entry.id}^1"
        val head = if (file.untracked) "${entry.id}^3" else entry.id
        // Renames are not detected; each path is diffed on its own.
        val args = listOf(
            "diff",
            "--no-color",
            "--no-ext-diff",
            "--no-textconv",
            "--no-renames",
            base,
            head,
            "--",
            literal(file.path),
        )
        return exec(args).second.take(GitRepo.MAX_DIFF_CHARS)
    }

    /** Applies the stash and keeps it. */
    fun applyStash(entry: StashEntry): GitResult = stashChange(entry, "apply")

    /** Applies the stash and removes it. */
    fun popStash(entry: StashEntry): GitResult = stashChange(entry, "pop")

    fun dropStash(entry: StashEntry): GitResult = ifStillThere(entry, "drop") {
        run("stash", "drop", "-q", entry.ref)
    }

    private fun stashChange(entry: StashEntry, command: String): GitResult = ifStillThere(entry, command) {
        val result = run("stash", command, entry.ref)
        // On conflict Git keeps the stash; the message says so.
        if (result.failure == GitFailure.CONFLICT) {
            GitResult(
                GitFailure.OTHER,
                t(
                    "Conflicts. The files were written to the working tree and the stash was kept.",
                    "有冲突，文件已写入工作区，储藏保留。",
                ),
            )
        } else {
            result
        }
    }

    /** Runs [action] only if the stash ref still points at the entry's commit. */
    private fun ifStillThere(entry: StashEntry, command: String, action: () -> GitResult): GitResult =
        coordinator.execute(OperationRequest(OperationKind.STASH, listOf("stash", command, entry.ref))) {
            // capture trims its output, so this compares the full commit id. Refs like stash@{1}
            // shift whenever another stash is pushed or dropped.
            if (capture("rev-parse", "-q", "--verify", entry.ref) == entry.id) action()
            else GitResult(
                GitFailure.OTHER,
                t(
                    "The stash list changed. Please choose again.",
                    "储藏列表已经变了，请重新选择",
                ),
            )
        }

    private fun hasUntracked(entry: StashEntry): Boolean =
        capture("rev-parse", "-q", "--verify", "${entry.id}^3") != null

    // ── 进行中的操作 ──────────────────────────────────────

    /**
     * Which operation Git is waiting on, if any. Read from the state files Git
     * writes in its directory.
     */
    fun currentOperation(): GitOperation? {
        val root = gitDirs.own
        // Rebase directories are checked first, so while one exists the result is REBASE whatever
        // HEAD files are also present. The rest are checked in the order merge, cherry-pick,
        // revert.
        if (root.resolve("rebase-merge").isDirectory || root.resolve("rebase-apply").isDirectory) {
            return GitOperation.REBASE
        }
        return when {
            root.resolve("MERGE_HEAD").exists() -> GitOperation.MERGE
            root.resolve("CHERRY_PICK_HEAD").exists() -> GitOperation.CHERRY_PICK
            root.resolve("REVERT_HEAD").exists() -> GitOperation.REVERT
            else -> null
        }
    }

    /**
     * Aborts whatever operation Git is waiting on, then returns to where a
     * recorded switch started.
     */
    fun abortOperation(): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
        val operation = currentOperation() ?: return@execute GitResult(GitFailure.OTHER, t("No operation in progress", "没有进行中的操作"))
        // Read before aborting: switchOrigin only answers while operationIdentity still matches,
        // and the abort ends that operation.
        val origin = switchOrigin()
        val result = when (operation) {
            GitOperation.REBASE -> rebaseStep("--abort")
            GitOperation.MERGE -> run("merge", "--abort")
            GitOperation.CHERRY_PICK -> run("cherry-pick", "--abort")
            GitOperation.REVERT -> run("revert", "--abort")
        }
        // Once the operation is gone, its recorded switch origin no longer applies.
        if (result.ok) clearSwitchOrigin()
        if (!result.ok || origin == null) return@execute result

        // Return to the branch or commit recorded before the switch.
        val restored = if (origin.startsWith("ref: refs/heads/")) {
            val branch = origin.removePrefix("ref: refs/heads/")
            raw(listOf("switch", "--no-overwrite-ignore", branch), teach = true).result()
        } else {
            raw(listOf("switch", "--no-overwrite-ignore", "--detach", origin), teach = true).result()
        }
        if (restored.ok) return@execute result
        // The abort itself succeeded; only the return switch failed, so its failure kind comes
        // with a prefixed explanation.
        restored.copy(
            output = t(
                "Operation aborted; local changes prevent returning to the original branch. Review Changes.\n",
                "操作已中止；本地改动阻止返回原分支，请查看本地改动。\n",
            ) + restored.output,
        )
    }

    /**
     * Records where a switch started, tied to the operation in progress, so
     * [abortOperation] can return there. Without an operation nothing is kept.
     */
    internal fun rememberSwitchOrigin(head: String) {
        val identity = operationIdentity() ?: run {
            clearSwitchOrigin()
            return
        }
        // Line one is the head, line two the operation identity, e.g. "ref:
        // refs/heads/main\n<identity>".
        ownDirectory.resolve(SWITCH_ORIGIN).writeText("$head\n$identity")
    }

    /** The recorded start of a switch, only while the same operation is still in progress. */
    private fun switchOrigin(): String? {
        // The second file name is read only when the first is absent.
        val file = ownDirectory.resolve(SWITCH_ORIGIN).takeIf { it.isFile }
            ?: ownDirectory.resolve(LEGACY_SWITCH_ORIGIN).takeIf { it.isFile }
        val lines = file?.readText()?.split('\n', limit = 2) ?: return null
        // A file left by an earlier operation has a different identity and yields null.
        return lines[0].takeIf { lines.getOrNull(1) == operationIdentity() }
    }

    internal fun clearSwitchOrigin() {
        ownDirectory.resolve(SWITCH_ORIGIN).delete()
        ownDirectory.resolve(LEGACY_SWITCH_ORIGIN).delete()
    }

    /** Continues whatever operation Git is waiting on, accepting Git's default commit message. */
    fun continueOperation(): GitResult {
        val before = currentOperation()
        val result = when (before) {
            null -> GitResult(GitFailure.OTHER, t("No operation in progress", "没有进行中的操作"))
            GitOperation.REBASE -> rebaseStep("--continue")
            GitOperation.MERGE -> run("commit", "--no-edit")
            // The "true" command exits without touching the message file, so Git's prepared
            // message is used without prompting.
            GitOperation.CHERRY_PICK -> run("-c", "core.editor=true", "cherry-pick", "--continue")
            GitOperation.REVERT -> run("-c", "core.editor=true", "revert", "--continue")
        }
        // A rebase that stops again after --continue is still in progress, so its recorded origin
        // is kept.
        if (currentOperation() == null) clearSwitchOrigin()
        return result
    }

    // ── 冲突 ──────────────────────────────────────────────

    /** The working tree's current text of [path], if it is a regular file. */
    fun readWorkingFile(path: String): String? = workTree.resolve(path).takeIf { it.isFile }?.readText()

    /** Stores exactly the confirmed bytes, preserves an ordinary file mode, and stages the path last. */
    fun resolveFile(path: String, content: String, expectedSignature: String? = null): GitResult =
        coordinator.execute(OperationRequest(OperationKind.FILE)) {
            Teaching.note(
                "Preflight saves the edited conflict content, then stages the file.",
                "Preflight 保存编辑后的冲突内容，再暂存文件。",
            )
            if (expectedSignature != null) {
                val fresh = conflictSources(path)
                // check throws IllegalStateException; an empty stage list means the path is no
                // longer conflicted.
                check(fresh.signature == expectedSignature && fresh.stages.isNotEmpty()) {
                    t("Conflict inputs changed. Reload before saving.", "冲突输入已改变，请重新加载后保存。")
                }
            }
            val target = safeWorkingPath(this, path)
            // Writing through a symbolic link could overwrite a file outside the working tree.
            check(!Files.isSymbolicLink(target)) { "Cannot text-edit a symbolic link" }
            Files.createDirectories(target.parent)
            // The temporary file sits in the target's own directory so ATOMIC_MOVE stays on one
            // file system; readers see the old bytes or the new ones, never a partial file.
            val temporary = Files.createTempFile(target.parent, ".preflight-resolution-", ".tmp")
            try {
                Files.writeString(temporary, content)
                if (Files.exists(target)) {
                    // On a file system without POSIX permissions these calls throw and are
                    // ignored, leaving the temporary file's default mode. Elsewhere the copied
                    // mode keeps an executable bit.
                    runCatching {
                        Files.setPosixFilePermissions(
                            temporary,
                            Files.getPosixFilePermissions(target),
                        )
                    }
                }
                // The path is resolved again just before the move; if it no longer resolves to the
                // same target, the write is abandoned and the temporary file is removed.
                check(safeWorkingPath(this, path) == target) { "Check failed." }
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // After a successful move nothing is left to delete; after a failure this removes
                // the temporary file.
                Files.deleteIfExists(temporary)
            }
            // Staging comes last, so the path is marked resolved only once its content is in
            // place; any earlier throw leaves it unstaged.
            run("add", "--", literal(path))
        }

    /** `.gitignore` in the working tree, or `info/exclude` in the common Git directory. */
    fun ignoreFile(target: IgnoreTarget): File = when (target) {
        // .gitignore applies to every worktree of the repository; info/exclude sits in the common
        // directory.
        IgnoreTarget.GITIGNORE -> File(workTree, ".gitignore")
        IgnoreTarget.EXCLUDE -> gitDirs.common.resolve("info/exclude")
    }

    /**
     * Appends escaped ordinary path rules, never user-supplied patterns.
     * `stopTracking` only removes the paths from the index; the files stay on disk.
     */
    fun ignore(
        paths: List<String>,
        directory: Boolean,
        target: IgnoreTarget = IgnoreTarget.GITIGNORE,
        stopTracking: Boolean = false,
    ): GitResult = coordinator.execute(OperationRequest(OperationKind.FILE)) {
        // All paths are checked before the ignore file is written, so a rejected path leaves it
        // untouched.
        paths.forEach { safeWorkingPath(this, it) }
        // Only a label for the teaching note.
        val where = if (target == IgnoreTarget.GITIGNORE) ".gitignore" else ".git/info/exclude"
        Teaching.note(
            "Preflight appends escaped rules to $where; no Git command performs this file edit.",
            "Preflight 向 $where 追加转义后的规则；这个文件编辑不对应单条 Git 命令。",
        )
        appendIgnoreRules(ignoreFile(target), paths, directory)
        if (!stopTracking) GitResult(null, "") else
            run("rm", "-r", "--cached", "-q", "--", *paths.map(::literal).toTypedArray())
    }

    /** How many tracked files lie under [dir]; 0 when Git fails. */
    fun trackedCount(dir: String): Int = exec(listOf("ls-files", "-z", "--", literal(dir))).let { (code, out) ->
        if (code == 0) out.split('\u0000').count { it.isNotEmpty() } else 0
    }

    /** Resolves a binary/submodule conflict by choosing the complete ours/theirs side. */
    fun resolveWhole(path: String, ours: Boolean, expectedSignature: String? = null): GitResult =
        coordinator.execute(OperationRequest(OperationKind.FILE)) {
            if (expectedSignature != null) {
                val fresh = conflictSources(path)
                check(fresh.signature == expectedSignature && fresh.stages.isNotEmpty()) {
                    t("Conflict inputs changed. Reload before saving.", "冲突输入已改变，请重新加载后保存。")
                }
            }
            safeWorkingPath(this, path)
            val stage = if (ours) 2 else 3
            // Index stage 2 is ours and 3 theirs; ":2:path" is object-name syntax, not a pathspec,
            // so no literal prefix.
            val exists = capture("rev-parse", "-q", "--verify", ":$stage:$path") != null
            // A deleting side has no worktree bytes for submodule/binary checkout.
            // Removing the conflicted index entry records that side's deletion.
            if (exists) {
                val checkout = run("checkout", if (ours) "--ours" else "--theirs", "--", literal(path))
                if (checkout.ok) run("add", "--", literal(path)) else checkout
            } else {
                run("rm", "-q", "--", literal(path))
            }
        }

    /** Git's absence of HEAD due to an unborn branch is not an ordinary command failure. */
    private fun hasCommits(): Boolean = capture("rev-parse", "-q", "--verify", "HEAD") != null

    /**
     * Each path is used as Git pathspec, but user input contains no wildcard or
     * magic. Without this, the file named `*.png` would affect every PNG.
     */
    private fun literal(path: String): String = ":(literal)$path"

    /**
     * A command that succeeds silently also yields null, e.g. a config key set to an empty string.
     */
    private fun capture(vararg args: String): String? =
        exec(args.toList()).let { (code, text) -> text.trim().takeIf { code == 0 && it.isNotEmpty() } }

    /** Runs a request through the coordinator; network requests get the askpass environment and a longer timeout. */
    internal fun execute(request: OperationRequest): GitResult = coordinator.execute(request) {
        raw(
            request.arguments,
            environment = if (request.network) Askpass.environment() else emptyMap(),
            timeout = if (request.network) NETWORK_TIMEOUT_SECONDS else TIMEOUT_SECONDS,
            teach = true,
        ).result()
    }

    private fun run(vararg args: String): GitResult = execute(OperationRequest.command(args.toList()))
    private fun network(vararg args: String): GitResult = execute(OperationRequest.command(args.toList(), true))

    internal fun raw(
        args: List<String>,
        input: ByteArray? = null,
        environment: Map<String, String> = emptyMap(),
        timeout: Long = TIMEOUT_SECONDS,
        teach: Boolean = false,
    ): GitExecution {
        if (teach) Teaching.command(args, input != null)
        // In isolated mode, hooks, signing, transports and fsmonitor are turned off ahead of the caller's arguments.
        val command = if (isolated) {
            // These -c options apply to this invocation only and come before any -c the caller
            // passes.
            listOf(
                "-c", "core.hooksPath=/dev/null",
                "-c", "commit.gpgsign=false",
                "-c", "protocol.allow=never",
                "-c", "core.fsmonitor=false",
            ) + args
        } else {
            args
        }
        return GitProcess.execute(workTree, command, input, environment, timeout, isolated)
    }

    /**
     * Kotlin's String(ByteArray) decodes the bytes as UTF-8.
     */
    internal fun read(vararg args: String): String {
        val execution = raw(args.toList())
        return String(execution.requireSuccess())
    }

    internal fun bytes(vararg args: String): ByteArray = raw(args.toList()).requireSuccess()

    internal val ownDirectory: File get() = gitDirs.own.canonicalFile
    internal val commonDirectory: File get() = gitDirs.common.canonicalFile

    private fun exec(args: List<String>, timeoutSeconds: Long = TIMEOUT_SECONDS, extraEnvironment: Map<String, String> = emptyMap()): Pair<Int, String> {
        val execution = raw(args, timeout = timeoutSeconds, environment = extraEnvironment)
        // An uncertain execution throws whatever its exit code.
        if (execution.uncertain) throw IllegalStateException(execution.output)
        // On success only the command's text is returned; on failure its full output.
        return execution.exitCode to if (execution.exitCode == 0) execution.text else execution.output
    }

    private companion object {
        /**
         * Seconds: two minutes for local commands, ten for network ones.
         */
        const val TIMEOUT_SECONDS = 120L
        const val NETWORK_TIMEOUT_SECONDS = 600L
        /**
         * 450 untracked files are cleaned in three calls: 200, 200 and 50.
         */
        const val CLEAN_BATCH = 200
        const val TEACH_PATHS = 20
        const val SWITCH_ORIGIN = "preflight-switch-origin"
        const val LEGACY_SWITCH_ORIGIN = "obsavia-switch-origin"
        /** Git's empty tree object. */
        const val EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904"
    }
}

private const val FieldSeparator = '\u001F'

internal fun attemptGitOperation(op: () -> GitResult): GitResult =
    try {
        op()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GitResult(GitFailure.OTHER, e.message?.takeIf { it.isNotBlank() } ?: e.toString())
    }

internal fun parseStashList(text: String): List<StashEntry> =
    text.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull(::parseStashListLine)
        .toList()

private fun parseStashListLine(line: String): StashEntry? {
    // With limit 4, a subject that itself contains the separator stays whole in the last part.
    val parts = line.split(FieldSeparator, limit = 4)
    if (parts.size < 4) return null
    val subject = parts[3]
    return StashEntry(
        ref = parts[0],
        id = parts[1],
        message = subject.substringAfter(": ", subject),
        // git writes "WIP on <branch>: …" / "On <branch>: …"
        branch = subject.substringBefore(":").removePrefix("WIP on ").removePrefix("On ").trim(),
        timeSeconds = parts[2].toLongOrNull() ?: 0,
    )
}

internal fun parseNameStatus(text: String): List<StashFile> {
    // Empty tokens are dropped, including the one after the final NUL terminator.
    val tokens = text.split('\u0000').filter { it.isNotEmpty() }
    val files = mutableListOf<StashFile>()
    var i = 0
    while (i < tokens.size) {
        // Only the first character is kept, so a scored status such as "R100" becomes 'R'.
        val status = tokens[i++].first()
        if (status == 'R' || status == 'C') i++   // skip the old-path token
        tokens.getOrNull(i++)?.let { files += StashFile(it, status) }
    }
    return files
}

internal fun parseStatus(text: String): List<WorkingFile> {
    val tokens = text.split('\u0000')
    val files = mutableListOf<WorkingFile>()
    var i = 0
    while (i < tokens.size) {
        val entry = tokens[i++]
        // Each entry is "XY path": the path starts at index 3, e.g. "M  a.txt" gives 'M', ' ',
        // "a.txt". Shorter tokens, like the trailing empty one, are skipped.
        if (entry.length < 4) continue
        val x = entry[0]
        val y = entry[1]
        val rename = x == 'R' || x == 'C' || y == 'R' || y == 'C'
        // For renames and copies, the token after the entry holds the original path, so it is
        // consumed here.
        files += WorkingFile(entry.substring(3), if (rename) tokens.getOrNull(i++) else null, x, y)
    }
    return files
}

internal fun errorSummary(output: String): String {
    val lines = output.lines().map(String::trim).filter(String::isNotEmpty)
    // The last error or fatal line is preferred over earlier context.
    lines.lastOrNull { it.startsWith("error:") || it.startsWith("fatal:") }?.let {
        return it.removePrefix("error:").removePrefix("fatal:").trim()
    }
    // Hint lines are skipped unless nothing else is left.
    return lines.lastOrNull { !it.startsWith("hint:") } ?: lines.lastOrNull().orEmpty()
}

internal fun classifyFailure(output: String): GitFailure = when {
    // The first matching pattern wins.
    "is not fully merged" in output -> GitFailure.NOT_MERGED
    "CONFLICT" in output || "Automatic merge failed" in output ||
        "after resolving the conflicts" in output -> GitFailure.CONFLICT
    "[rejected]" in output || "non-fast-forward" in output ||
        "fetch first" in output -> GitFailure.REJECTED
    listOf(
        "Permission denied", "Authentication failed", "could not read Username",
        "could not read Password", "Host key verification failed", "terminal prompts disabled",
    ).any { it in output } -> GitFailure.AUTH
    else -> GitFailure.OTHER
}

/** Guesses a directory name for a cloned URL (`repo-name`, dropping `.git`). */
internal fun repoNameFromUrl(url: String): String = url.trim().trimEnd('/')
    .removeSuffix(".git").substringAfterLast('/').substringAfterLast(':').ifEmpty { "repo" }
