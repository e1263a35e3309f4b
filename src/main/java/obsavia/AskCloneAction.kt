package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.FrameWindowScope

import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetStatus
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Asks for a repository to clone, with all of the app state the clone may replace. Wraps the clone
 * flow as a no-argument function, so it can be passed anywhere a () -> Unit callback is expected.
 * It keeps the state holders themselves, not their values, so each call sees whatever they hold at
 * that moment.
 */
internal class AskCloneAction(
    private val scope: CoroutineScope,
    private val window: FrameWindowScope,
    private val choosingDirectory: MutableState<Boolean>,
    private val state: MutableState<RepoState?>,
    private val net: MutableState<NetStatus?>,
    private val operationBusy: MutableState<Boolean>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val dialog: MutableState<DialogSpec?>,
    private val openGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val commitListState: LazyListState,
    private val historyLock: Mutex,
    private val selected: MutableState<CommitInfo?>,
    private val historyError: MutableState<String?>,
    private val refsSeen: MutableState<String?>,
    private val previewContent: MutableState<PreviewContent?>,
    private val view: MutableState<MainView>,
    private val working: MutableState<List<WorkingFile>>,
    private val stashes: MutableState<List<StashEntry>>,
    private val operation: MutableState<GitOperation?>,
    private val draftSession: MutableState<String?>,
    private val stashSelected: MutableState<String?>,
    private val changesFocus: MutableState<String?>,
    private val hoveredRef: MutableState<RefTarget?>,
    private val query: MutableState<String>,
    private val preview: MutableState<OperationIntent?>,
    private val branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    private val pullDialog: MutableState<Boolean>,
    private val menu: MutableState<List<MenuEntry>?>,
    private val scrollTarget: MutableState<String?>,
) : () -> Unit {
    // Asks for the URL first; the clone starts once it is confirmed. Passes the MutableState
    // holders themselves, not their values, so askClone's writes reach the UI and its reads see
    // state as it is when run. Arguments must follow askClone's parameter order exactly.
    // historyError, refsSeen, draftSession, stashSelected, changesFocus and scrollTarget all share
    // the type MutableState<String?>, so swapping any two still compiles and silently resets or
    // fills the wrong state.
    override fun invoke() {
        dialog.value = DialogSpec(
            title = t("Clone repository", "克隆仓库"),
            message = t(
                "Copy a repository from a URL or a path into a folder you choose next.",
                "把一个 URL 或路径上的仓库复制到接下来选择的文件夹。",
            ),
            confirm = t("Clone…", "克隆…"),
            input = t("Repository URL", "仓库 URL"),
            onConfirm = { url, _ ->
                if (url.isNotBlank()) scope.launch {
                    askClone(
                        url.trim(), window, choosingDirectory, state, net, operationBusy, conflictDrafts, scope, dialog,
                        openGeneration, loading, commitListState, historyLock, selected, historyError, refsSeen,
                        previewContent, view, working, stashes, operation, draftSession, stashSelected, changesFocus,
                        hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget,
                    )
                }
            },
        )
    }
}
