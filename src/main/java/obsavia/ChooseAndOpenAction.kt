/*
 * Asks the user for a repository folder and, when one is picked, opens it into the window's UI
 * state. The class keeps no state of its own: it holds the Compose state holders, the coroutine
 * scope, the history lock and the commit list state, and forwards them to pickDirectory and then
 * to open. Because it implements a suspend function type taking a CoroutineScope, an instance can
 * be passed wherever such a block is launched.
 */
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
import kotlinx.coroutines.sync.Mutex

/**
 * Each constructor value is handed unchanged to pickDirectory or open. The state and net holders
 * go to both calls, so the picker and the opener read and write the same repository and network
 * status.
 */
internal class ChooseAndOpenAction(
    private val frameWindow: FrameWindowScope,
    private val choosingDirectory: MutableState<Boolean>,
    private val state: MutableState<RepoState?>,
    private val net: MutableState<NetStatus?>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val scope: CoroutineScope,
    private val dialog: MutableState<DialogSpec?>,
    private val operationBusy: MutableState<Boolean>,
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The prompt is localized through t, with the English and Chinese texts passed side by
        // side. Nothing after this call runs until pickDirectory returns, so the folder choice is
        // settled before any repository work starts.
        val chosen = pickDirectory(
            frameWindow,
            choosingDirectory,
            state,
            net,
            t("Choose a git repository folder", "选择 git 仓库目录")
        )
        // A null result skips the open step entirely, which leaves the current repository and all
        // UI state untouched.
        if (chosen != null) {
            // addToRecent is true here, so the folder chosen by hand is flagged for the recent
            // list. The other state holders pass through in the order open declares them, and the
            // chosen folder comes last before that flag.
            open(
                conflictDrafts,
                scope,
                state,
                dialog,
                operationBusy,
                openGeneration,
                loading,
                commitListState,
                historyLock,
                selected,
                historyError,
                refsSeen,
                previewContent,
                view,
                working,
                stashes,
                operation,
                draftSession,
                stashSelected,
                changesFocus,
                hoveredRef,
                query,
                preview,
                branchDrop,
                pullDialog,
                menu,
                scrollTarget,
                net,
                chosen,
                addToRecent = true,
            )
        }
    }
}
