package obsavia.ui.changes

import androidx.compose.runtime.MutableState
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.WorkingFile
import obsavia.logic.IgnoreTarget
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.countOf
import obsavia.ui.history.DiffMode
import obsavia.ui.t

// Helpers of the changes view: reading and writing the view's state cells, running git
// operations with their follow-up refresh, and building the ignore and stage/unstage
// actions for working-tree files.

private fun readSelection(selectionState: MutableState<Selection>): Selection =
    selectionState.value

private fun writeSelection(selectionState: MutableState<Selection>, selection: Selection) {
    selectionState.value = selection
}

private fun readMode(modeState: MutableState<DiffMode>): DiffMode =
    modeState.value

private fun writeMode(modeState: MutableState<DiffMode>, mode: DiffMode) {
    modeState.value = mode
}

private fun readToDiscard(toDiscardState: MutableState<List<WorkingFile>?>): List<WorkingFile>? =
    toDiscardState.value

private fun writeToDiscard(toDiscardState: MutableState<List<WorkingFile>?>, list: List<WorkingFile>?) {
    toDiscardState.value = list
}

private fun readRevision(revisionState: MutableState<Int>): Int =
    revisionState.value

private fun writeRevision(revisionState: MutableState<Int>, value: Int) {
    revisionState.value = value
}

/**
 * done runs only when the operation succeeded, but onChanged and the revision bump run either way,
 * so the view reloads after a failed git call too.
 */
private fun finishChange(done: () -> Unit, onChanged: (Boolean) -> Unit, historyChanged: Boolean, revision: MutableState<Int>, ok: Boolean) {
    if (ok) done()
    onChanged(historyChanged)
    // Bumping the revision counter is what makes readers of this state refresh; the value itself
    // carries no meaning beyond changing.
    writeRevision(revision, readRevision(revision) + 1)
}

private fun runChangesOp(
    onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit,
    onChanged: (Boolean) -> Unit,
    revision: MutableState<Int>,
    running: String,
    success: String,
    historyChanged: Boolean = false,
    op: (GitCli) -> GitResult,
    done: () -> Unit = {},
) {
    onRun(running, success, op) { ok -> finishChange(done, onChanged, historyChanged, revision, ok) }
}

private fun ignoreFiles(fresh: List<WorkingFile>, target: IgnoreTarget, cli: GitCli): GitResult =
    cli.ignore(fresh.map { it.path }, false, target)

/// Adds the given untracked files to .gitignore or .git/info/exclude, depending on the target.
private fun ignoreItemsAction(
    fresh: List<WorkingFile>,
    file: String,
    target: IgnoreTarget,
    onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit,
    onChanged: (Boolean) -> Unit,
    revision: MutableState<Int>,
) {
    // single() is only reached when exactly one file is present; larger lists get a counted
    // message.
    val done =
        if (fresh.size == 1) t("Added ${fresh.single().path} to $file", "已将 ${fresh.single().path} 加入 $file")
        else t("Added ${countOf(fresh.size, "file")} to $file", "已将 ${fresh.size} 个文件加入 $file")
    runChangesOp(onRun, onChanged, revision,
        running = t("Updating $file", "正在更新 $file"), success = done, op = { cli -> ignoreFiles(fresh, target, cli) })
}

private fun ignoreItem(
    subject: String,
    busy: Boolean,
    fresh: List<WorkingFile>,
    onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit,
    onChanged: (Boolean) -> Unit,
    revision: MutableState<Int>,
    target: IgnoreTarget,
): MenuItem {
    // Any target other than GITIGNORE is written to the repository-local exclude file.
    val file = if (target == IgnoreTarget.GITIGNORE) ".gitignore" else ".git/info/exclude"
    val label = if (target == IgnoreTarget.GITIGNORE) t("$subject: add to $file", "$subject：加入 $file")
        else t("$subject locally: add to $file", "$subject（仅本机）：加入 $file")
    // Enabled only when idle and at least one picked file is untracked, so the action never runs
    // with an empty list.
    return MenuItem(label, !busy && fresh.isNotEmpty()) {
        ignoreItemsAction(fresh, file, target, onRun, onChanged, revision)
    }
}

private fun ignoreItems(
    busy: Boolean,
    onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit,
    onChanged: (Boolean) -> Unit,
    revision: MutableState<Int>,
    picked: List<WorkingFile>,
): List<MenuEntry> {
    // Only untracked files among the picked ones are offered for ignoring.
    val fresh = picked.filter { it.untracked }
    // The count is shown only when some picked files are tracked, e.g. 3 picked with 2 untracked
    // gives "Ignore 2 new files"; otherwise the plain label is used.
    val subject = if (fresh.isNotEmpty() && fresh.size < picked.size)
        t("Ignore ${countOf(fresh.size, "new file")}", "忽略所选 ${fresh.size} 个新文件")
    else t("Ignore selected", "忽略所选")
    return listOf(
        ignoreItem(subject, busy, fresh, onRun, onChanged, revision, IgnoreTarget.GITIGNORE),
        ignoreItem(subject, busy, fresh, onRun, onChanged, revision, IgnoreTarget.EXCLUDE),
    )
}

private fun stageOp(list: List<WorkingFile>, cli: GitCli): GitResult = cli.stage(list)

/// Stages the given files and, on success, drops them from the unstaged group's checked set.
private fun stageFiles(unstagedGroup: GroupState, onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit, onChanged: (Boolean) -> Unit, revision: MutableState<Int>, list: List<WorkingFile>) =
    runChangesOp(onRun, onChanged, revision,
        running = t("Staging", "正在暂存"),
        success = if (list.size == 1) t("Staged ${list.single().path}", "已暂存 ${list.single().path}") else t("Staged ${countOf(list.size, "file")}", "已暂存 ${list.size} 个文件"),
        op = { cli -> stageOp(list, cli) },
        done = { unstagedGroup.checked = unstagedGroup.checked - list.map { it.path }.toSet() },
    )

private fun unstageOp(list: List<WorkingFile>, cli: GitCli): GitResult = cli.unstage(list)

private fun unstageFiles(stagedGroup: GroupState, onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit, onChanged: (Boolean) -> Unit, revision: MutableState<Int>, list: List<WorkingFile>) =
    runChangesOp(onRun, onChanged, revision,
        running = t("Unstaging", "正在取消暂存"),
        success = if (list.size == 1) t("Unstaged ${list.single().path}", "已取消暂存 ${list.single().path}") else t("Unstaged ${countOf(list.size, "file")}", "已取消暂存 ${list.size} 个文件"),
        op = { cli -> unstageOp(list, cli) },
        done = { stagedGroup.checked = stagedGroup.checked - list.map { it.path }.toSet() },
    )
