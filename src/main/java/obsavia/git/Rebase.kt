/*
 * Starts, steps and inspects Git rebases, and builds strings that identify a running Git
 * operation. Each of the three functions that change the rebase runs its body through
 * coordinator.execute with a REBASE OperationRequest. Each passes the finished git process to
 * rebaseResult, which marks a failure as PAUSED when the rebase is still running and nothing is
 * conflicted. Progress and identity are read from the rebase-merge or rebase-apply directory under
 * ownDirectory. conflictSession joins the operation fingerprint with the paused commit.
 */
package obsavia.git

import obsavia.ui.t
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/** Flags used for every rebase; they keep merge commits and empty commits and stop on commits that become empty. */
val rebaseFlags = listOf(
    "--merge",
    "--rebase-merges=no-rebase-cousins",
    "--no-fork-point", "--no-update-refs", "--no-autostash",
    "--no-autosquash", "--keep-empty", "--no-reapply-cherry-picks",
    "--empty=stop",
)

/** Reports the step, total and paused commit of the running rebase, or null when no rebase is running. */
fun GitCli.rebaseProgress(): RebaseProgress? {
    if (currentOperation() != GitOperation.REBASE) return null
    // Uses rebase-merge when it is a directory and otherwise rebase-apply, even if that is
    // missing; missing files then read as null.
    val directory = (ownDirectory.resolve("rebase-merge").takeIf { it.isDirectory }
        ?: ownDirectory.resolve("rebase-apply"))
    // REBASE_HEAD as resolved by Git wins; the stopped-sha and original-commit files are read only
    // when rev-parse exits nonzero.
    val resolved = raw(listOf("rev-parse", "--verify", "REBASE_HEAD")).takeIf { it.exitCode == 0 }?.text?.trim()
    val commit = resolved ?: directory.resolveRebaseValue("stopped-sha")
        ?: directory.resolveRebaseValue("original-commit")
    // Exit code 0 means the index matches HEAD, so nothing is staged.
    val indexEmpty = raw(listOf("diff", "--cached", "--quiet")).exitCode == 0
    return RebaseProgress(
        step = (directory.resolveRebaseValue("msgnum") ?: directory.resolveRebaseValue("next"))?.toIntOrNull(),
        total = (directory.resolveRebaseValue("end") ?: directory.resolveRebaseValue("last"))?.toIntOrNull(),
        commit = commit,
        canKeepEmpty = commit != null && indexEmpty && status().none { it.conflicted || it.hasUnstaged },
    )
}

fun GitCli.rebase(target: String) = coordinator.execute(
    OperationRequest(OperationKind.REBASE, listOf("rebase", target)),
) {
    check(currentOperation() == null) { t("Finish the current operation first", "请先完成当前操作") }
    // symbolic-ref -q exits nonzero on a detached HEAD.
    check(raw(listOf("symbolic-ref", "-q", "HEAD")).exitCode == 0) {
        t("Choose a local branch first", "请先切换到本地分支")
    }
    check(status().isEmpty()) { t("Commit or stash local changes before rebasing", "请先提交或储藏本地改动，再变基") }
    // core.editor=true makes any editor Git opens exit at once, so messages are kept and the
    // rebase never waits for input.
    rebaseResult(raw(listOf("-c", "core.editor=true", "rebase") + rebaseFlags + target, teach = true))
}

/** Runs --continue, --skip or --abort on the paused rebase. */
fun GitCli.rebaseStep(step: String) = coordinator.execute(
    OperationRequest(OperationKind.REBASE, listOf("rebase", step)),
) {
    check(currentOperation() == GitOperation.REBASE) { "No rebase in progress" }
    // Only these three rebase actions are accepted.
    check(step in setOf("--continue", "--skip", "--abort")) { "Check failed." }
    rebaseResult(raw(listOf("-c", "core.editor=true", "rebase", step), teach = true))
}

/** Commits the paused empty commit with its original message, then continues the rebase. */
fun GitCli.keepEmptyRebaseCommit() = coordinator.execute(
    OperationRequest(OperationKind.REBASE, listOf("rebase", "keep-empty")),
) {
    // Progress is read again here, so a change since the caller last refreshed is caught.
    val progress = rebaseProgress()
    check(progress?.canKeepEmpty == true) {
        t("The paused commit is no longer empty. Refresh first.", "暂停的提交已不为空，请先刷新。")
    }
    // canKeepEmpty being true implies a non-null commit, so this cannot fail.
    val source = checkNotNull(progress.commit)
    val commit = raw(
        listOf("-c", "core.editor=true", "commit", "--allow-empty", "--no-edit", "-C", source),
        teach = true,
    ).result()
    // The rebase continues only after a successful commit; a failed commit result is returned
    // unchanged.
    if (!commit.ok) commit else rebaseStep("--continue")
}

fun GitCli.rebaseResult(execution: GitExecution): GitResult {
    val result = readableRebaseExecution(execution).result()
    // Successful results, UNKNOWN failures, and failures after the rebase has ended pass through
    // unchanged.
    if (result.failure == GitFailure.UNKNOWN || result.ok || currentOperation() != GitOperation.REBASE) return result
    // A known failure with no conflicted files, such as a stop on an empty commit under
    // --empty=stop, is reported as PAUSED.
    return if (status().none { it.conflicted }) result.copy(failure = GitFailure.PAUSED) else result
}

private fun File.resolveRebaseValue(name: String) =
    resolve(name).takeIf { it.isFile }?.readText()?.trim()

/** Fingerprints the exact Git-owned operation control files without reading or storing project data. */
fun GitCli.operationIdentity(): String? {
    // Returns null when no operation is running.
    val operation = currentOperation() ?: return null
    val control = when (operation) {
        GitOperation.REBASE -> ownDirectory.resolve("rebase-merge").let { if (it.isDirectory) it else ownDirectory.resolve("rebase-apply") }
        GitOperation.MERGE -> ownDirectory.resolve("MERGE_HEAD")
        GitOperation.CHERRY_PICK -> ownDirectory.resolve("CHERRY_PICK_HEAD")
        GitOperation.REVERT -> ownDirectory.resolve("REVERT_HEAD")
    }
    // readAttributes throws if the control path is absent.
    val attributes = Files.readAttributes(control.toPath(), BasicFileAttributes::class.java)
    val physicalIdentity = attributes.fileKey()
    val creationTime = attributes.creationTime().toString()
    // For a rebase directory the result looks like "abc|refs/heads/x|def"; missing files add empty
    // strings.
    val content = if (control.isDirectory) {
        listOf("orig-head", "head-name", "onto").joinToString("|") { name ->
            control.resolve(name).takeIf { it.isFile }?.readText().orEmpty().trim()
        }
    } else control.readText().trim()
    return "${operation.name}|$physicalIdentity|$creationTime|$content"
}

fun GitCli.conflictSession(): String? {
    val operation = operationIdentity() ?: return null
    return if (currentOperation() == GitOperation.REBASE) {
        // The paused commit is added, so each stop in the same rebase gets its own session; a
        // missing commit gives "null".
        val progress = rebaseProgress()
        "$operation|${progress?.commit}"
    } else operation
}
