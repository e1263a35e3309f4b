/*
 * Reads, adds and removes Git worktrees through the Git command line, turning NUL-separated
 * porcelain output into WorktreeInfo records. Adding and removing both run inside
 * coordinator.execute. Each re-reads the worktree list to validate the request before running the
 * final git command. addRemoteWorktree works out the remote and local branch name, then hands off
 * to addWorktree. removeWorktree only proceeds when a fresh read still equals the record the
 * caller reviewed.
 */
package obsavia.git

import obsavia.ui.t
import java.io.File

fun parseWorktrees(text: String): List<WorktreeInfo> {
    val result = mutableListOf<WorktreeInfo>()
    val fields = LinkedHashMap<String, String>()

    // A record is added only when it has a "worktree" field, and fields are cleared either way.
    // The first record added is marked main.
    fun finishCurrentRecord() {
        fields["worktree"]?.let { path ->
            result += WorktreeInfo(
                path = path,
                head = fields["HEAD"],
                branch = fields["branch"],
                bare = fields.containsKey("bare"),
                locked = fields["locked"],
                prunable = fields["prunable"],
                main = result.isEmpty(),
            )
        }
        fields.clear()
    }

    // An empty field, produced by two NULs in a row, ends a record. The call after the loop
    // flushes a last record that has no trailing empty field.
    text.split('\u0000').forEach { field ->
        if (field.isEmpty()) {
            finishCurrentRecord()
        } else {
            val name = field.substringBefore(' ')
            // A field without a space, such as "bare", is stored as an empty string. That lets
            // containsKey see it, and it makes locked or prunable non-null even when no reason is
            // given.
            fields[name] = field.substringAfter(' ', "")
        }
    }
    finishCurrentRecord()
    return result
}

fun GitCli.worktrees(): List<WorktreeInfo> {
    return parseWorktrees(read("worktree", "list", "--porcelain", "-z"))
}

fun GitCli.addWorktree(
    path: String,
    branch: String,
    base: String = "HEAD",
    newBranch: Boolean = true,
    track: String? = null,
): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
    if (currentOperation() != null) {
        throw IllegalStateException(t("Finish the current Git operation first", "请先完成当前 Git 操作"))
    }
    val destination = File(path)
    require(destination.isAbsolute && path.isNotBlank() && '\u0000' !in path) {
        t("Choose an absolute directory path", "请选择绝对目录路径")
    }
    require(!destination.exists()) { t("The destination must not exist yet", "目标目录必须尚不存在") }
    val target = destination.canonicalFile.toPath()
    // Paths are compared by component, so a target of /a/b clashes with an existing /a, and so
    // does a target of /a with an existing /a/b.
    require(worktrees().none {
        val existing = File(it.path).canonicalFile.toPath()
        target.startsWith(existing) || existing.startsWith(target)
    }) {
        t("Worktrees must use separate directories", "工作树必须使用彼此独立的目录")
    }
    // A leading '-' is rejected so the name cannot be read as an option. check-ref-format
    // validates the full refs/heads/ form.
    require(
        branch.isNotBlank() && !branch.startsWith('-') &&
            raw(listOf("check-ref-format", "refs/heads/$branch")).exitCode == 0
    ) { t("Enter a valid local branch name", "请输入有效的本地分支名") }
    val args = when {
        newBranch && track != null -> {
            read("show-ref", "--verify", track)
            listOf("worktree", "add", "--track", "-b", branch, "--", target.toString(), track)
        }
        newBranch -> {
            // The base is resolved once to a commit id, and --end-of-options stops a base starting
            // with '-' from being parsed as an option.
            val baseCommit = read("rev-parse", "--verify", "--end-of-options", "$base^{commit}").trim()
            listOf("worktree", "add", "-b", branch, "--", target.toString(), baseCommit)
        }
        else -> {
            // Git does not let one branch be checked out in two worktrees, so this is checked
            // first to give a clear message.
            check(worktrees().none { it.branch == "refs/heads/$branch" }) {
                t("That branch is already checked out in a worktree", "此分支已在某个工作树中检出")
            }
            read("show-ref", "--verify", "refs/heads/$branch")
            listOf("worktree", "add", "--", target.toString(), branch)
        }
    }
    // GIT_LFS_SKIP_SMUDGE=1 makes Git LFS skip downloading file contents during checkout.
    raw(args, environment = mapOf("GIT_LFS_SKIP_SMUDGE" to "1"), teach = true).result()
}

fun GitCli.addRemoteWorktree(path: String, remoteBranch: String): GitResult {
    // The longest matching remote wins. For example, with remotes origin and origin/x, the name
    // origin/x/feat picks origin/x and gives the local name feat.
    val remote = read("remote").lines()
        .filter { it.isNotBlank() && remoteBranch.startsWith("$it/") }
        .maxByOrNull { it.length }
        ?: return GitResult(GitFailure.OTHER, t("Unknown remote for $remoteBranch", "找不到 $remoteBranch 所属的远程"))
    val local = remoteBranch.removePrefix("$remote/")
    // rev-parse -q --verify exits 0 only when the local branch already exists, and that chooses
    // between checking it out and creating a tracking branch.
    val localExists = raw(listOf("rev-parse", "-q", "--verify", "refs/heads/$local")).exitCode == 0
    return if (localExists) addWorktree(path, local, newBranch = false)
    else addWorktree(path, local, track = "refs/remotes/$remoteBranch")
}

fun GitCli.removeWorktree(reviewed: WorktreeInfo): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
    // singleOrNull yields null when the path is missing or listed twice, so the following check
    // then fails.
    val current = worktrees().singleOrNull { it.path == reviewed.path }
    check(current == reviewed) { t("Worktree changed; refresh and review again", "工作树已变化，请刷新后重新检查") }
    // Besides the main and bare entries, the worktree this GitCli itself runs in is refused.
    check(!current.main && !current.bare && File(current.path).canonicalFile != workTree.canonicalFile) {
        t("The main or current worktree cannot be removed", "不能移除主工作树或当前工作树")
    }
    check(current.locked == null && current.prunable == null && File(current.path).isDirectory) {
        t("Locked or missing worktrees cannot be removed here", "无法在此移除锁定或缺失的工作树")
    }
    val git = atPath(File(current.path))
    // This confirms the directory still belongs to the same repository before its state is
    // inspected.
    check(git.commonDirectory == commonDirectory) { "Worktree repository changed" }
    check(git.currentOperation() == null) { t("Finish the operation in that worktree first", "请先完成目标工作树中的操作") }
    // ls-files -v tags assume-unchanged entries in lowercase and skip-worktree entries with 'S'
    val flags = git.read("ls-files", "-v", "-z").split('\u0000')
    check(flags.none { it.isNotEmpty() && (it[0] in 'a'..'z' || it[0] == 'S') }) {
        t(
            "Worktree has assume-unchanged or skip-worktree flags that can hide local changes. Review the files and resolve these flags before removing it.",
            "工作树含 assume-unchanged 或 skip-worktree 标志，可能隐藏本地改动。请先检查相关文件并处理这些标志，再尝试移除。",
        )
    }
    // The target worktree must report no status entries at all, and the message shown here counts
    // ignored files among them.
    check(git.treeStatus().isEmpty()) {
        t(
            "Worktree contains changes or ignored files. Preserve them before removing it.",
            "工作树包含改动或被忽略的文件，请先妥善保留。",
        )
    }
    // No --force is passed, so git worktree remove applies its own checks as well.
    raw(listOf("worktree", "remove", "--", current.path), teach = true).result()
}
