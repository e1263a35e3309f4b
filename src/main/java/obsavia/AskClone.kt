/*
 * Clones a repository from a URL into a folder the user picks, then opens the new clone with the
 * window's shared state holders. Progress and outcome are written to the shared network status.
 * The operationBusy flag guards the clone: it is checked first, set just before the git call, and
 * cleared in a finally block. The git command runs on the IO dispatcher inside Teaching.capture,
 * using the current teaching-mode setting.
 */
package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.FrameWindowScope
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.Teaching
import obsavia.git.WorkingFile
import obsavia.git.repoNameFromUrl
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.Settings
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.describeAction
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Only the folder picker uses windowScope, choosingDirectory, repoState and net. The remaining
 * state holders are passed unchanged to open once the clone succeeds.
 */
internal suspend fun askClone(
    url: String,
    windowScope: FrameWindowScope,
    choosingDirectory: MutableState<Boolean>,
    repoState: MutableState<RepoState?>,
    net: MutableState<NetStatus?>,
    operationBusy: MutableState<Boolean>,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    scope: CoroutineScope,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    loading: MutableState<Boolean>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    refsSeen: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
) {
    // Checked before the folder dialog, so a clone requested while another operation is running
    // is refused with a note instead of after a folder was chosen.
    if (operationBusy.value) {
        // Only the warning is written and the function returns without touching operationBusy, so
        // the running operation keeps ownership of the flag.
        net.value = NetStatus(
            t("Another operation is running", "另一个操作正在进行"), t("Clone again when it's done.", "完成后再克隆。"), NetState.WARNING,
        )
        return
    }
    // A null result ends the clone here, with operationBusy still unset and no further status
    // written.
    val parent = pickDirectory(windowScope, choosingDirectory, repoState, net, t("Choose where to save it", "选择保存到哪个文件夹")) ?: return
    val name = repoNameFromUrl(url)  // 目录名取自 URL
    // Set only after a folder is chosen, so leaving the picker without a folder never leaves the
    // flag stuck.
    operationBusy.value = true
    net.value = NetStatus(t("Cloning", "正在克隆"), name, NetState.RUNNING)
    try {
        val r = withContext(Dispatchers.IO) {
            // The target is parent/name: parent /home/u/src with a derived name of app clones into
            // /home/u/src/app, the same folder later passed to open.
            Teaching.capture(Settings.teachingMode) { GitCli(parent).clone(url, name) }
        }
        // The status is replaced with one built from both labels and the result r, whether or not
        // the clone succeeded.
        net.value = describeAction(t("Cloning", "正在克隆"), t("Cloned $name", "已克隆 $name"), r)
        // Cleared before open runs, because open receives the same flag and would otherwise find
        // the clone still marked busy.
        operationBusy.value = false
        // Only a successful clone is opened; on failure the status set above is the only outcome.
        if (r.ok) open(conflictDrafts, scope,
            repoState, dialog, operationBusy, openGeneration, loading, commitListState,
            historyLock, selected, historyError, refsSeen, previewContent, view,
            working, stashes, operation, draftSession, stashSelected, changesFocus,
            hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget,
    net, File(parent, name))
    } finally {
        // Also runs when the clone or open throws, so an exception cannot leave later operations
        // refused.
        operationBusy.value = false
    }
}
