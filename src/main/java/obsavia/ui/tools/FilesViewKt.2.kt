package obsavia.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.ResetMode
import obsavia.logic.FileEntry
import obsavia.logic.FileMark
import obsavia.logic.IgnoreTarget
import obsavia.logic.TreeStatus
import obsavia.logic.ignoreRule
import obsavia.ui.DialogOption
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.MenuSeparator
import obsavia.ui.countOf
import obsavia.ui.isMac
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun filesViewEntryMenu(
    root: File,
    filtering: Boolean,
    busy: Boolean,
    expandedState: MutableState<Set<String>>,
    onFailure: (String, String) -> Unit,
    selectedState: MutableState<String?>,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    onSuccess: (String) -> Unit,
    statusState: MutableState<TreeStatus>,
    onShowChanges: (path: String) -> Unit,
    onShowHistory: (path: String) -> Unit,
    onRun: (label: String, doneMsg: String, op: (GitCli) -> GitResult, onDone: (Boolean) -> Unit) -> Unit,
    revisionState: MutableState<Int>,
    cli: GitCli,
    dialogState: MutableState<DialogSpec?>,
    entry: FileEntry,
): List<MenuEntry> {
    val abs = File(root, entry.path)
    val items = mutableListOf<MenuEntry>()
    // Missing entries have nothing on disk to open or reveal, but both copy items are still
    // offered because the paths are built without touching the disk.
    if (!entry.missing) {
        // Expanding or collapsing a folder is disabled while filtering. Opening a file still
        // works.
        items.add(MenuItem(
            label = if (entry.isDir) {
                if (entry.path in filesViewLambda4(expandedState)) t("Collapse", "收起") else t("Expand", "展开")
            } else {
                t("Open with default app", "用默认程序打开")
            },
            enabled = !entry.isDir || !filtering,
            onSelected = { filesViewOpenEntry(onFailure, filtering, expandedState, selectedState, scope, root, entry) },
        ))
        items.add(MenuItem(
            label = if (isMac()) {
                t("Show in Finder", "在 Finder 中显示")
            } else {
                t("Show in folder", "在文件夹中显示")
            },
            onSelected = { scope.launch { showEntryInFolder(onFailure, entry, abs) } },
        ))
        items.add(MenuSeparator)
    }
    items.add(MenuItem(
        label = t("Copy path", "复制路径"),
        onSelected = {
            clipboard.setText(AnnotatedString(abs.path))
            onSuccess(t("Path copied", "已复制路径"))
        },
    ))
    items.add(MenuItem(
        label = t("Copy relative path", "复制相对路径"),
        onSelected = {
            clipboard.setText(AnnotatedString(entry.path))
            onSuccess(t("Relative path copied", "已复制相对路径"))
        },
    ))
    val status = filesViewLambda14(statusState)
    val working = status?.working(entry.path)
    // Needs a working-tree status for the path. Conflicted, ignored and folder entries are
    // excluded.
    val canChanges = !entry.isDir && working != null && !working.conflicted && !entry.ignored
    // Untracked and added entries have no commits to show. A missing file still has history, but a
    // missing folder is left out.
    val canHistory = !entry.ignored && entry.mark != FileMark.UNTRACKED && entry.mark != FileMark.ADDED &&
        (!entry.isDir || !entry.missing)
    // Present folders can always be ignored. Files only when untracked or removed, since an ignore
    // rule has no effect on a tracked file.
    val canIgnore = !entry.ignored && !entry.missing &&
        (entry.isDir || entry.mark == FileMark.UNTRACKED || entry.mark == FileMark.REMOVED)
    // One separator, added only when at least one of the items below follows it.
    if (canChanges || canHistory || canIgnore) items.add(MenuSeparator)
    if (canChanges) {
        items.add(MenuItem(
            label = t("Show changes", "查看改动"),
            onSelected = { onShowChanges(entry.path) },
        ))
    }
    if (canHistory) {
        items.add(MenuItem(
            label = t("Show history", "查看历史"),
            onSelected = { onShowHistory(entry.path) },
        ))
    }
    if (canIgnore) {
        items.add(MenuItem(
            label = t("Ignore: add to .gitignore", "忽略：加入 .gitignore"),
            enabled = !busy,
            onSelected = {
                filesViewIgnoreEntry(scope, onRun, revisionState, cli, dialogState, entry, IgnoreTarget.GITIGNORE)
            },
        ))
        items.add(MenuItem(
            label = t("Ignore locally: add to .git/info/exclude", "仅本机忽略：加入 .git/info/exclude"),
            enabled = !busy,
            onSelected = {
                filesViewIgnoreEntry(scope, onRun, revisionState, cli, dialogState, entry, IgnoreTarget.EXCLUDE)
            },
        ))
    }
    return items
}

private fun filesViewIgnoreEntry(
    scope: CoroutineScope,
    onRun: (label: String, doneMsg: String, op: (GitCli) -> GitResult, onDone: (Boolean) -> Unit) -> Unit,
    revisionState: MutableState<Int>,
    cli: GitCli,
    dialogState: MutableState<DialogSpec?>,
    entry: FileEntry,
    target: IgnoreTarget,
) {
    // Only a file that is present, not ignored, and marked UNTRACKED or REMOVED reaches here from
    // the menu, so files skip the tracked count and the dialog.
    if (!entry.isDir) {
        filesViewRunIgnore(onRun, revisionState, entry, target)
        return
    }
    // Folders: count already-tracked files first and ask before ignoring when there are any.
    scope.launch {
        // The count runs on the IO dispatcher so the query does not block the scope's thread while
        // the menu action returns.
        val tracked = withContext(Dispatchers.IO) { countTrackedFiles(cli, entry) }
        // A folder with nothing tracked needs no warning, so it is ignored straight away.
        if (tracked == 0) {
            filesViewRunIgnore(onRun, revisionState, entry, target)
            return@launch
        }
        val rule = ignoreRule(entry.path, entry.isDir)
        val count = countOf(tracked, "file")
        // Only the .gitignore dialog offers to stop tracking. The exclude dialog always runs with
        // the default stopTracking = false.
        if (target == IgnoreTarget.GITIGNORE) {
            dialogState.value = DialogSpec(
                title = t("Ignore folder", "忽略文件夹"),
                message = t("Add $rule to .gitignore. Already tracked here: $count. " +
                    "The rule doesn't apply to tracked files, so they stay tracked.",
                    "把 $rule 加入 .gitignore。其中 $tracked 个文件已在版本控制中，忽略规则对它们不生效，会继续跟踪。"),
                confirmLabel = t("Ignore", "忽略"),
                option = DialogOption(
                    label = t("Also stop tracking these $count (keep local copies)",
                        "同时停止跟踪这 $tracked 个文件（保留本地文件）"),
                    initialChecked = false,
                    warning = t("The removals are staged for you to commit. After you commit and push, " +
                        "anyone who pulls will have these files deleted from their disk.",
                        "删除记录会进入暂存区，等你提交。提交并推送后，其他人拉取时这些文件会从他们的磁盘上删掉。"),
                ) { _: String, stop: Boolean -> filesViewRunIgnore(onRun, revisionState, entry, target, stop) },
            )
        } else {
            dialogState.value = DialogSpec(
                title = t("Ignore folder locally", "仅本机忽略文件夹"),
                message = t("Add $rule to .git/info/exclude (this computer only). Already tracked here: $count. " +
                    "The rule doesn't apply to tracked files, so they stay tracked.",
                    "把 $rule 加入 .git/info/exclude（只在本机生效）。其中 $tracked 个文件已在版本控制中，忽略规则对它们不生效，会继续跟踪。"),
                confirmLabel = t("Ignore", "忽略"),
                onConfirm = { _: String, _: ResetMode -> filesViewRunIgnore(onRun, revisionState, entry, target) },
            )
        }
    }
}

private fun filesViewRunIgnore(
    onRun: (label: String, doneMsg: String, op: (GitCli) -> GitResult, onDone: (Boolean) -> Unit) -> Unit,
    revisionState: MutableState<Int>,
    entry: FileEntry,
    target: IgnoreTarget,
    stopTracking: Boolean = false,
) {
    // The same name is used in the progress label and the done message.
    val name = if (target == IgnoreTarget.GITIGNORE) ".gitignore" else ".git/info/exclude"
    val doneMsg = if (stopTracking) {
        t("Added ${entry.name} to $name and stopped tracking its files",
            "已将 ${entry.name} 加入 $name，并停止跟踪其中的文件")
    } else {
        t("Added ${entry.name} to $name", "已将 ${entry.name} 加入 $name")
    }
    onRun(
        t("Updating $name", "正在更新 $name"),
        doneMsg,
        { it.ignore(listOf(entry.path), entry.isDir, target, stopTracking) },
        { filesViewLambda30(revisionState, filesViewLambda29(revisionState) + 1) },
    )
}
