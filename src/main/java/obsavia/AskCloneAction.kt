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
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Wraps the clone flow as a no-argument function, so it can be passed anywhere a () -> Unit
 * callback is expected. It keeps the state holders themselves, not their values, so each call sees
 * whatever they hold at that moment.
 */
class AskCloneAction(
    private val scope: CoroutineScope,
    private val window: FrameWindowScope,
    private val choosingDirectory: MutableState<Boolean>,
    private val state: MutableState<RepoState>,
    private val net: MutableState<NetStatus>,
    private val operationBusy: MutableState<Boolean>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val dialog: MutableState<DialogSpec?>,
    private val openGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val commitListState: LazyListState,
    private val historyLock: Mutex,
    private val selected: MutableState<CommitInfo?>,
    private val historyError: MutableState<String?>,
    private val refsSeen: MutableState<String>,
    private val previewContent: MutableState<PreviewContent>,
    private val view: MutableState<MainView>,
    private val working: MutableState<List<WorkingFile>>,
    private val stashes: MutableState<List<StashEntry>>,
    private val operation: MutableState<GitOperation?>,
    private val draftSession: MutableState<String>,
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
    // Arguments are positional and must follow askClone's parameter order. Several share a type,
    // such as the four MutableState<Boolean> and four MutableState<String?> holders, so swapping
    // two still compiles but wires the wrong state.
    override fun invoke() =
        askClone(
            scope,
            window,
            choosingDirectory,
            state,
            net,
            operationBusy,
            conflictDrafts,
            dialog,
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
        )
}
