/*
 * Builds the window's toolbar from the app's shared state and routes its actions. Plain buttons
 * run named commands through the command registry, and the pull and push arrows open two-item
 * menus. The repository button opens a menu for switching to a recent repository, browsing,
 * cloning or creating a new one. Both opening from the menu and opening a just-created repository
 * go through open with the same full set of state holders. The toolbar sits in a box whose
 * modifier, on macOS only, lets an empty title-bar area move the window or react to a
 * double-click.
 */
package obsavia

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.GitRepo
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.CommandRegistry
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.platform.Vibrancy
import obsavia.platform.WindowDrag
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.Settings
import obsavia.ui.Toolbar
import obsavia.ui.isMac
import obsavia.ui.repoMenu
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Plain constructor values (repoState, currentBranch, workTree, available, inConflict) are fixed
 * when the instance is built, so the menus and enabled flags reflect them as of construction. The
 * MutableState and SnapshotStateMap parameters are read live on every composition and written from
 * callbacks. Most of the state holders are passed on unchanged to open.
 */
internal class AppToolbarContent(
    private val repoState: RepoState?,
    private val currentBranch: String?,
    private val workTree: File?,
    private val scope: CoroutineScope,
    private val commitListState: LazyListState,
    private val historyLock: Mutex,
    private val chooseAndOpen: () -> Unit,
    private val askClone: () -> Unit,
    private val windowScope: FrameWindowScope,
    private val registry: CommandRegistry,
    private val searchFocus: FocusRequester,
    private val available: Boolean,
    private val inConflict: Boolean,
    private val loadingState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val operationBusyState: MutableState<Boolean>,
    private val branchSyncState: MutableState<Map<String, GitRepo.BranchSync>>,
    private val workingState: MutableState<List<WorkingFile>>,
    private val menuAnchorState: MutableState<IntOffset?>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val repoStateHolder: MutableState<RepoState?>,
    private val dialogState: MutableState<DialogSpec?>,
    private val openGenerationState: MutableState<Long>,
    private val selectedState: MutableState<CommitInfo?>,
    private val historyErrorState: MutableState<String?>,
    private val refsSeenState: MutableState<String?>,
    private val previewContentState: MutableState<PreviewContent?>,
    private val viewState: MutableState<MainView>,
    private val stashesState: MutableState<List<StashEntry>>,
    private val operationState: MutableState<GitOperation?>,
    private val draftSessionState: MutableState<String?>,
    private val stashSelectedState: MutableState<String?>,
    private val changesFocusState: MutableState<String?>,
    private val hoveredRefState: MutableState<RefTarget?>,
    private val previewState: MutableState<OperationIntent?>,
    private val branchDropState: MutableState<Pair<RefLabel, RefLabel>?>,
    private val pullDialogState: MutableState<Boolean>,
    private val menuState: MutableState<List<MenuEntry>?>,
    private val scrollTargetState: MutableState<String?>,
    private val netState: MutableState<NetStatus?>,
    private val choosingDirectoryState: MutableState<Boolean>,
    private val historyFocus: FocusRequester,
) {
    // The toolbar reads each state's value during composition, so a change to the query, loading
    // flag, working files or branch sync recomposes it. onOpen anchors the repository menu at the
    // click offset, while the pull and push menus clear the anchor to null. Their items are
    // enabled only when available and not in conflict, and force push also needs a current branch.
    // Ahead and behind counts are looked up by current branch name in branchSyncState and stay
    // null when there is no branch or no entry. Escaping search clears the query, returns to
    // history and focuses it after a frame.
    @Composable
    operator fun invoke(): Unit = Box(Modifier.titleBarGestures(windowScope)) { Toolbar(
        state = repoState,
        loading = loadingState.value,
        // Leave room for the macOS window buttons while no repository is open.
        start = if (isMac() && repoState == null) 84.dp else 18.dp,
        query = queryState.value,
        onQuery = {
            queryState.value = it
        },
        onOpen = { offset ->
            menuAnchorState.value = offset
            menuState.value = repoMenu(
                current = workTree?.path,
                recent = Settings.recentRepos,
                onOpen = { path ->
                    open(
                        dir = File(path),
                        restoreSession = true,
                        conflictDrafts = conflictDrafts,
                        scope = scope,
                        repoStateHolder = repoStateHolder,
                        dialogState = dialogState,
                        operationBusyState = operationBusyState,
                        openGenerationState = openGenerationState,
                        loadingState = loadingState,
                        commitListState = commitListState,
                        historyLoadLock = historyLock,
                        selectedState = selectedState,
                        historyErrorState = historyErrorState,
                        refsSeenState = refsSeenState,
                        previewContentState = previewContentState,
                        viewState = viewState,
                        workingState = workingState,
                        stashesState = stashesState,
                        operationState = operationState,
                        draftSessionState = draftSessionState,
                        stashSelectedState = stashSelectedState,
                        changesFocusState = changesFocusState,
                        hoveredRefState = hoveredRefState,
                        queryState = queryState,
                        previewState = previewState,
                        branchDropState = branchDropState,
                        pullDialogState = pullDialogState,
                        menuState = menuState,
                        scrollTargetState = scrollTargetState,
                        netState = netState,
                    )
                },
                onBrowse = chooseAndOpen,
                onClone = askClone,
            ) {
                // Pick a directory with the app's chooser, initialize a repository there and open it.
                scope.launch {
                    // pickDirectory returns null when no folder is chosen, and the elvis return
                    // then ends the coroutine before anything is created or opened.
                    val dir = pickDirectory(
                        windowScope, choosingDirectoryState, repoStateHolder, netState,
                        t("Choose a folder for the new repository", "选择新仓库的文件夹"),
                    ) ?: return@launch
                    // The busy flag stays set while the repository is created, and netBusy reads
                    // this same state.
                    operationBusyState.value = true
                    // The try covers only the init call, so a failure in open is not reported by
                    // this handler.
                    try {
                        // Repository creation runs on the IO dispatcher so the file work stays off
                        // the UI thread that runs this coroutine.
                        withContext(Dispatchers.IO) { GitRepo.init(dir) }
                    } catch (e: Exception) {
                        // A failed init is shown through the network status line as a failure,
                        // with the exception's message or, if that is null, its toString as the
                        // detail.
                        netState.value = NetStatus(
                            t("Couldn't create a repository", "无法创建仓库"), e.message ?: e.toString(), NetState.FAILED,
                        )
                        // Returning from the catch skips open, but the finally block still runs
                        // first, so the busy flag is cleared on failure as well.
                        return@launch
                    } finally {
                        // Clearing the flag in finally covers success, failure and cancellation
                        // alike, and it happens before open is called below.
                        operationBusyState.value = false
                    }
                    // Unlike the menu path, this call passes no restoreSession, so open uses its
                    // own default for the new repository.
                    open(
                        dir = dir,
                        conflictDrafts = conflictDrafts,
                        scope = scope,
                        repoStateHolder = repoStateHolder,
                        dialogState = dialogState,
                        operationBusyState = operationBusyState,
                        openGenerationState = openGenerationState,
                        loadingState = loadingState,
                        commitListState = commitListState,
                        historyLoadLock = historyLock,
                        selectedState = selectedState,
                        historyErrorState = historyErrorState,
                        refsSeenState = refsSeenState,
                        previewContentState = previewContentState,
                        viewState = viewState,
                        workingState = workingState,
                        stashesState = stashesState,
                        operationState = operationState,
                        draftSessionState = draftSessionState,
                        stashSelectedState = stashSelectedState,
                        changesFocusState = changesFocusState,
                        hoveredRefState = hoveredRefState,
                        queryState = queryState,
                        previewState = previewState,
                        branchDropState = branchDropState,
                        pullDialogState = pullDialogState,
                        menuState = menuState,
                        scrollTargetState = scrollTargetState,
                        netState = netState,
                    )
                }
            }
        },
        onRefresh = { registry.execute("refresh") },
        netBusy = operationBusyState.value,
        onPull = { registry.execute("pull") },
        onFetch = { registry.execute("fetch") },
        onPush = { registry.execute("push") },
        canStash = workingState.value.isNotEmpty(),
        onStash = {
            registry.execute("stash")
            viewState.value = MainView.STASH
        },
        searchFocus = searchFocus,
        onPullMenu = {
            menuAnchorState.value = null
            menuState.value = listOf(
                MenuItem(t("Pull", "拉取"), enabled = available && !inConflict, action = { registry.execute("pull") }),
                MenuItem(t("Pull settings…", "拉取设置…"), enabled = available && !inConflict, action = { registry.execute("pull-settings") }),
            )
        },
        onPushMenu = {
            menuAnchorState.value = null
            menuState.value = listOf(
                MenuItem(t("Push", "推送"), enabled = available && !inConflict, action = { registry.execute("push") }),
                MenuItem(t("Force push…", "强制推送…"), enabled = available && !inConflict && currentBranch != null, danger = true, action = { registry.execute("force-push") }),
            )
        },
        onSearchEscape = {
            queryState.value = ""
            viewState.value = MainView.HISTORY
            scope.launch { focusAfterFrame(historyFocus) }
        },
        branch = currentBranch,
        ahead = currentBranch?.let { branchSyncState.value[it]?.ahead },
        behind = currentBranch?.let { branchSyncState.value[it]?.behind },
    ) }
}

/**
 * On macOS, where the native title bar no longer moves the window ([Vibrancy] turns that off), a
 * press on the empty title-bar area moves it and a double-click does the title bar's double-click
 * action. The toolbar's buttons and fields take their own presses first. Nothing elsewhere.
 */
internal fun Modifier.titleBarGestures(windowScope: FrameWindowScope): Modifier = if (!isMac()) this else
    pointerInput(windowScope) {
        // onPress runs as each press begins, before the gesture is known to be a single or double
        // tap, so the window drag starts at once. onDoubleTap then runs after a quick second tap.
        // Keying pointerInput on windowScope restarts this detector if a different window scope is
        // passed.
        detectTapGestures(
            onDoubleTap = { Vibrancy.titleBarDoubleClick() },
            onPress = { WindowDrag(windowScope.window).start() },
        )
    }
