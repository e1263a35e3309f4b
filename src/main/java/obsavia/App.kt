/*
 * Runs the desktop Git client's main window: one composable holds every piece of UI state as
 * remembered Compose holders and hands them to the top-level functions below, which change them
 * from coroutines. Opening a folder goes through open, which builds a RepoState off the UI thread
 * under historyLock and publishes it; a watcher on the work tree then calls refresh, which rereads
 * status, stashes, the in-progress operation, branch sync and refs, and reopens the same
 * repository when the refs moved. Every git command goes through runOperation, which sets
 * operationBusy, shows the status banner and refreshes afterwards. The openGeneration counter and
 * identity checks on the current RepoState let open and showHistoryOf drop and close results that
 * a newer load has overtaken. jumpTo pages history forward until a commit appears, and loadMore
 * fetches single pages; both share the loadingMore flag.
 */
package obsavia

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.material3.Text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import obsavia.git.CompareRequest
import obsavia.git.executePlan
import obsavia.service.AiConnection
import obsavia.ui.OperationConfirmDialog
import obsavia.ui.SettingsView
import obsavia.ui.WidthDragHandle
import obsavia.ui.WorkspaceItem
import obsavia.ui.operationTitles
import obsavia.ui.changes.ChangesView
import obsavia.ui.changes.ConflictView
import obsavia.ui.changes.StashView
import obsavia.ui.tools.AiView
import obsavia.ui.tools.ComparisonView
import obsavia.ui.tools.FilesView
import obsavia.ui.tools.InsightsView
import obsavia.ui.tools.InteractiveRebaseDialog
import obsavia.ui.tools.PullDialog
import obsavia.ui.tools.ReflogView
import obsavia.git.PreviewKind
import obsavia.git.RefKind
import obsavia.git.SearchResult
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.ui.MenuItem
import obsavia.ui.MenuSeparator
import obsavia.ui.PathFilterBar
import obsavia.ui.branchMenu
import obsavia.ui.commitMenu
import obsavia.ui.countOf
import obsavia.ui.history.BranchDragState
import obsavia.ui.history.BranchFilterBar
import obsavia.ui.history.CommitHistoryLayout
import obsavia.ui.history.CommitList
import obsavia.ui.history.LocalBranchDrag
import obsavia.ui.history.RefSidebar
import obsavia.ui.history.branchDropIntent
import obsavia.ui.history.scrollToItem
import obsavia.ui.history.submoduleGroup
import obsavia.ui.history.worktreeCheckoutItem
import obsavia.ui.history.worktreeGroup
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.GitRepo
import obsavia.git.GitResult
import obsavia.git.HistoryQuery
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.git.matchesQuery
import obsavia.git.pull
import obsavia.logic.TextDocument
import obsavia.platform.chooseDirectory
import obsavia.ui.ActionDialog
import obsavia.ui.AppCommand
import obsavia.ui.CommandPalette
import obsavia.ui.CommandRegistry
import obsavia.ui.CommitDraft
import obsavia.ui.DialogSpec
import obsavia.ui.FeatureVisibility
import obsavia.ui.GitActions
import obsavia.ui.GitMenuPopup
import obsavia.ui.Icons
import obsavia.ui.LocalCommands
import obsavia.ui.LocalTextFocus
import obsavia.ui.MenuEntry
import obsavia.ui.NetBanner
import obsavia.ui.NetOp
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.Palette
import obsavia.ui.Settings
import obsavia.ui.StatusBar
import obsavia.ui.TitleBarHeight
import obsavia.ui.TypeScale
import obsavia.ui.TextFocus
import obsavia.ui.Welcome
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.changes.askStash
import obsavia.ui.describe
import obsavia.ui.describeAction
import obsavia.ui.isMac
import obsavia.ui.preview.PreviewArea
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The program's hub: holds the app state, opens repositories and shows the Welcome screen or the
 * opened repository's views.
 */
@Composable
fun App(
    window: FrameWindowScope,
    initial: File?,
    hasArgs: Boolean,
    exit: () -> Unit,
    setRequestClose: ((() -> Unit)?) -> Unit,
) {
    // Tied to this composition: coroutines launched here are cancelled when App leaves
    // composition, which also cancels any open, refresh or jump still running.
    val scope = rememberCoroutineScope()
    // Guard read and set by pickDirectory, so a second Open or Clone while a chooser is showing
    // returns null instead of opening another chooser.
    val choosingDirectory = remember { mutableStateOf(false) }
    // The open repository, or null to show the Welcome screen; open, showHistoryOf, jumpTo and
    // loadMore replace it with new RepoState instances.
    val state = remember { mutableStateOf<RepoState?>(null) }
    val net = remember { mutableStateOf<NetStatus?>(null) }
    // True while runOperation has a git command in flight; open and showHistoryOf return at once
    // while it is set, and it clears `available`, which disables most commands.
    val operationBusy = remember { mutableStateOf(false) }
    // Per-file conflict edits, kept across refreshes and cleared by open only when a fresh session
    // starts.
    val conflictDrafts = remember { mutableStateMapOf<String, ConflictDraft>() }
    val dialog = remember { mutableStateOf<DialogSpec?>(null) }
    // Incremented by each open; open and showHistoryOf remember the value they started with and
    // discard their result if it has changed by the time the load finishes.
    val openGeneration = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val commitListState = rememberLazyListState()
    // Serialises every history load: open, showHistoryOf, jumpTo's paging and loadMore all take it
    // around their IO work, so two loads never run against the history at once.
    val historyLock = remember { Mutex() }
    val selected = remember { mutableStateOf<CommitInfo?>(null) }
    val historyError = remember { mutableStateOf<String?>(null) }
    // The refs snapshot taken when the repository was last opened; refresh compares a fresh
    // snapshot with it to decide whether the history needs reloading.
    val refsSeen = remember { mutableStateOf<String?>(null) }
    val previewContent = remember { mutableStateOf<PreviewContent?>(null) }
    val view = remember { mutableStateOf(MainView.HISTORY) }
    val working = remember { mutableStateOf<List<WorkingFile>>(emptyList()) }
    val stashes = remember { mutableStateOf<List<StashEntry>>(emptyList()) }
    val operation = remember { mutableStateOf<GitOperation?>(null) }
    // Set by open to the repository directory's path when a fresh session starts; the draft and
    // the compare request below are keyed on it.
    val draftSession = remember { mutableStateOf<String?>(null) }
    val stashSelected = remember { mutableStateOf<String?>(null) }
    val changesFocus = remember { mutableStateOf<String?>(null) }
    val hoveredRef = remember { mutableStateOf<RefTarget?>(null) }
    val query = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<OperationIntent?>(null) }
    val branchDrop = remember { mutableStateOf<Pair<RefLabel, RefLabel>?>(null) }
    val pullDialog = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf<List<MenuEntry>?>(null) }
    val menuAnchor = remember { mutableStateOf<IntOffset?>(null) }
    // Commit id the list should scroll to; the scroll effect clears it once the row is visible,
    // and open passes it to the loader together with the selection.
    val scrollTarget = remember { mutableStateOf<String?>(null) }
    val branchSync = remember { mutableStateOf<Map<String, GitRepo.BranchSync>>(emptyMap()) }
    val showPalette = remember { mutableStateOf(false) }
    // Shared between runOperation, which reads `cancelled` after the command returns, and the
    // banner's cancel action.
    val runningOperation = remember { RunningOperation() }
    val textFocus = remember { TextFocus() }
    val searchFocus = remember { FocusRequester() }
    val historyFocus = remember { FocusRequester() }
    // The draft and a compare belong to the repository session they were made in.
    val draft = remember(draftSession.value) { CommitDraft() }
    val clipboard = LocalClipboardManager.current
    val aiConnection = remember { AiConnection() }
    // Reset to null together with the draft; with no request, the Compare item disappears from the
    // sidebar.
    val compare = remember(draftSession.value) { mutableStateOf<CompareRequest?>(null) }
    val rebaseBase = remember { mutableStateOf<String?>(null) }
    // The jump currently paging through history; jumpTo cancels the previous one before starting,
    // and the status bar's cancel action cancels it too.
    val seeking = remember { mutableStateOf<Seek?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts from the saved setting; the drag handle keeps it between 160 and 480 and saves it
    // when the drag stops.
    val sidebarWidth = remember { mutableStateOf(Settings.sidebarWidth.toFloat()) }
    // Bumped by every refresh, so the views that read the work tree themselves reload.
    val revision = remember { mutableStateOf(0) }

    // Every open goes through the same holders; only the folder and the two flags differ.
    val openDir = { dir: File, addToRecent: Boolean, restoreSession: Boolean ->
        open(
            conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState,
            historyLock, selected, historyError, refsSeen, previewContent, view, working, stashes, operation,
            draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu,
            scrollTarget, net, dir, addToRecent, restoreSession,
        )
    }
    // A suspend block launched with scope.launch by the toolbar and the Welcome screen's Open; it
    // receives the same holders that open needs.
    val chooseAndOpen = ChooseAndOpenAction(
        window, choosingDirectory, state, net, conflictDrafts, scope, dialog, operationBusy, openGeneration,
        loading, commitListState, historyLock, selected, historyError, refsSeen, previewContent, view, working,
        stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop,
        pullDialog, menu, scrollTarget,
    )
    // Passed both to the toolbar and to the Welcome screen as onClone, so the two start the same
    // clone flow.
    val askCloneAction = AskCloneAction(
        scope, window, choosingDirectory, state, net, operationBusy, conflictDrafts, dialog, openGeneration,
        loading, commitListState, historyLock, selected, historyError, refsSeen, previewContent, view, working,
        stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop,
        pullDialog, menu, scrollTarget,
    )

    // Read once per composition, so the whole body works with one RepoState even if a background
    // load replaces it meanwhile.
    val current = state.value
    val workTree = current?.repo?.workTree
    // Drives the Conflicts sidebar item: its badge is this count, and the item shows while the
    // count is above zero or an operation is in progress.
    val conflicted = working.value.filter { it.conflicted }
    // Does nothing with no repository open; the trailing Unit lets it serve as a (String) -> Unit
    // callback for the sidebar, compare and reflog views.
    val jump = { id: String ->
        state.value?.let { jumpTo(it, scope, selected, scrollTarget, seeking, state, historyLock, loadingMore, net, id) }
        Unit
    }
    // Switches to the History view before the load starts, so the list is in view while the
    // filtered history loads; a null path drops the path filter but keeps the branch filter.
    val showHistory = { path: String? ->
        view.value = MainView.HISTORY
        showHistoryOf(
            scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected,
            scrollTarget, net, path,
        )
    }

    // Reloads what the work tree and refs show; the history is reloaded when the refs moved or when
    // asked for.
    val refresh = { history: Boolean ->
        val now = state.value
        val dir = now?.repo?.workTree
        if (now != null && dir != null) scope.launch {
            // Runs on the composition scope; every git read below goes to Dispatchers.IO and is
            // published back on the UI thread.
            val cli = GitCli(dir)
            // A failed status read yields null, which leaves the shown working files as they were
            // instead of emptying the list.
            val files = withContext(Dispatchers.IO) { runCatching { cli.status() }.getOrNull() }
            // Another repository makes this stale; a reload of this one meanwhile may predate the change.
            if (state.value?.repo?.workTree != dir) return@launch
            files?.let { working.value = it }
            // Bumped even when the status read failed, so views taking `revision` (Files, Changes,
            // AI, side groups) reload anyway.
            revision.value++
            withContext(Dispatchers.IO) { runCatching { cli.stashList() }.getOrNull() }?.let { stashes.value = it }
            // Unlike status and stashes, a failed read sets the operation to null, so the
            // Conflicts item then shows only if some file is conflicted.
            operation.value = withContext(Dispatchers.IO) { runCatching { cli.currentOperation() }.getOrNull() }
            // Replaces the whole map, so branches that have vanished lose their ahead and behind
            // counts.
            branchSync.value = withContext(Dispatchers.IO) { branchSyncOf(dir) }
            val refs = withContext(Dispatchers.IO) { runCatching { now.repo.refsSnapshot() }.getOrNull() }
            // Reopens the same folder without adding it to recents and keeping the session. For
            // example, with refsSeen "x", a snapshot still equal to "x" skips the reload unless
            // the caller asked for history; a failed read (null) differs from any recorded
            // snapshot and so reloads.
            if (history || refs != refsSeen.value) openDir(dir, false, true)
        }
        Unit
    }

    // Runs one git operation off the UI thread with the status banner, then refreshes, reloading the
    // history when [history] asks for it. [word] turns the result into the banner's text; [onDone]
    // sees the result.
    fun runOperation(
        title: String,
        word: (GitResult) -> NetStatus,
        onDone: (GitResult) -> Unit = {},
        history: Boolean = true,
        op: GitCli.() -> GitResult,
    ) {
        // With no repository, or a bare one without a work tree, nothing runs.
        val dir = state.value?.repo?.workTree ?: return
        // A second command while one runs is dropped, not queued, and gets no banner of its own.
        if (operationBusy.value) return
        operationBusy.value = true
        // The banner shows the title while running and offers cancel, which reaches
        // runningOperation.
        net.value = NetStatus(title, dir.name, NetState.RUNNING, cancellable = true)
        scope.launch {
            try {
                // The command runs on Dispatchers.IO with a fresh GitCli for the folder captured
                // above, even if another repository is opened meanwhile.
                val r = withContext(Dispatchers.IO) { runGitOperation(runningOperation, GitCli(dir)) { it.op() } }
                // A cancelled run shows a Cancelled warning instead of the word(r) text; onDone
                // still receives the result either way.
                net.value = if (runningOperation.cancelled) NetStatus(t("Cancelled", "已取消"), title, NetState.WARNING)
                else word(r)
                onDone(r)
            } finally {
                // Cleared in finally so a throwing command can't leave every command disabled.
                operationBusy.value = false
            }
            // Runs after the busy flag is cleared, since open returns early while busy and the
            // history reload would otherwise be skipped; if the command threw, the exception
            // leaves before this line and no refresh happens.
            refresh(history)
        }
    }

    // The last network operation, so the banner's Retry repeats that one and not the toolbar's.
    val lastNet = remember { mutableStateOf<Pair<NetOp, GitCli.() -> GitResult>?>(null) }
    // Records the operation before running it, so the banner's Retry repeats exactly this action,
    // even one built from a dialog's settings or a pushed plan.
    fun netOperation(op: NetOp, action: GitCli.() -> GitResult) {
        lastNet.value = op to action
        // The banner's text comes from describe for this NetOp and the command's result.
        runOperation(op.running, { describe(op, it) }, op = action)
    }

    // Asks before force pushing [branch] to its upstream with a lease on what was seen.
    fun forcePush(branch: String) {
        // Does nothing without a work tree; the GitCli is captured before the coroutine so the
        // plan is made for the repository open at the click.
        val cli = GitCli(state.value?.repo?.workTree ?: return)
        val op = NetOp.FORCE_PUSH
        scope.launch {
            // Planned on IO; a null plan means the branch has no remote upstream, which is
            // reported as a failure with no dialog.
            val plan = withContext(Dispatchers.IO) { planBranchPush(cli, branch) }
            if (plan == null) {
                net.value = NetStatus(
                    t("Can't force push $branch", "无法强制推送 $branch"),
                    t("The branch has no upstream branch on a remote.", "这个分支没有远程上游分支。"),
                    NetState.FAILED,
                )
                return@launch
            }
            // Confirming runs pushBranch with the same plan through netOperation, so a Retry from
            // the banner pushes that plan again rather than planning anew.
            dialog.value = DialogSpec(
                title = t("Force push $branch?", "强制推送 $branch？"),
                message = t(
                    "This replaces ${plan.destination} with your local $branch. Commits on the remote that you don't have are lost.",
                    "这会用本地的 $branch 覆盖 ${plan.destination}，远程上你没有的提交会丢失。",
                ),
                confirm = t("Force push", "强制推送"),
                danger = true,
                onConfirm = { _, _ -> netOperation(op) { pushBranch(plan) } },
            )
        }
    }

    // The banner's and the toolbar's network actions.
    fun netAction(op: NetOp) {
        // Banner and toolbar entry point; without a work tree it does nothing.
        val dir = state.value?.repo?.workTree ?: return
        val cli = GitCli(dir)
        when (op) {
            NetOp.FETCH -> netOperation(op) { fetch() }
            NetOp.PUSH -> netOperation(op) { push() }
            NetOp.ABORT -> netOperation(op) { abortOperation() }
            // With nothing saved yet, the pull dialog asks for remote, branch and strategy.
            NetOp.PULL -> scope.launch {
                // Saved pull settings are read off the UI thread; only when none exist does the
                // pull dialog open to ask for remote, branch and strategy.
                val saved = withContext(Dispatchers.IO) { loadSavedPull(cli) }
                if (saved == null) pullDialog.value = true else netOperation(op) { pull(saved) }
            }
            // With no current branch, as on a detached HEAD, force push does nothing.
            NetOp.FORCE_PUSH -> forcePush(state.value?.result?.currentBranch ?: return)
        }
    }

    // The bridge handed to menus and views: `run` reloads history by default, `ask` and `preview`
    // open the shared dialogs, and `compare` also switches to the Compare view.
    val actions = GitActions(
        ask = { dialog.value = it },
        run = { message, done, op -> runOperation(message, { describeAction(message, done ?: message, it) }, op = op) },
        copy = { clipboard.setText(AnnotatedString(it)) },
        preview = { preview.value = it },
        editRebase = { rebaseBase.value = it },
        pendingChanges = { working.value.size },
        compare = { compare.value = it; view.value = MainView.COMPARE },
    )
    // ChangesView, ConflictView and FilesView run their git work through the banner too; the history
    // is reloaded when refs moved or when the view says so through onChanged.
    val onRun = { running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit ->
        runOperation(running, { describeAction(running, success, it) }, onDone = { onFinished(it.ok) }, history = false) {
            // Hands the GitCli receiver to the view's work function as a plain argument; views
            // then decide through onChanged whether the history reloads.
            work(this)
        }
    }

    // Commands that start git work need a work tree, no running command and no load in progress.
    val available = current?.repo?.workTree != null && !operationBusy.value && !loading.value
    // Shortcut labels only, such as "⌘F" on macOS and "Ctrl+F" elsewhere; handleKeyEvent and the
    // palette read them from the registry.
    val key = { shortcut: String -> if (isMac()) "⌘$shortcut" else "Ctrl+$shortcut" }
    // Rebuilt on every composition, so each command's enabled flag follows the current state; the
    // palette and the key handler both read it through LocalCommands.
    val registry = CommandRegistry(
        listOf(
            AppCommand("palette", t("Command palette", "命令面板"), true, key("⇧P")) { showPalette.value = true },
            AppCommand("search", t("Search commits", "搜索提交"), current != null, key("F")) {
                // Switches to History first, then requests focus for the search field from a
                // launched coroutine rather than inside this callback.
                view.value = MainView.HISTORY
                scope.launch { requestSearchFocus(searchFocus) }
            },
            AppCommand("refresh", t("Refresh", "刷新"), current != null && !loading.value, key("R")) { refresh(true) },
            // The commit box's rule: a message, and something staged unless amending.
            AppCommand(
                "commit", t("Commit", "提交"),
                available && draft.message.isNotBlank() && (draft.amend || working.value.any { it.hasStaged }), key("Enter"),
            ) {
                // Message and amend flag are captured before the command starts, so edits made
                // while it runs don't change what is committed; onDone clears them only when the
                // commit succeeded.
                val message = draft.message.trim()
                val amend = draft.amend
                runOperation(
                    t("Committing", "正在提交"),
                    { describeAction(t("Committing", "正在提交"), t("Committed", "已提交"), it) },
                    onDone = { if (it.ok) { draft.message = ""; draft.amend = false } },
                ) { commit(message, amend) }
            },
            AppCommand("fetch", t("Fetch", "获取"), available) { netAction(NetOp.FETCH) },
            AppCommand("pull", t("Pull", "拉取"), available) { netAction(NetOp.PULL) },
            AppCommand("push", t("Push", "推送"), available) { netAction(NetOp.PUSH) },
            AppCommand("force-push", t("Force push…", "强制推送…"), available && current?.result?.currentBranch != null) {
                netAction(NetOp.FORCE_PUSH)
            },
            AppCommand("pull-settings", t("Pull settings…", "拉取设置…"), available) { pullDialog.value = true },
            AppCommand("stash", t("Stash changes…", "储藏改动…"), available && working.value.isNotEmpty()) {
                // The stash prompt gets the number of changed files and runs its command through
                // actions.
                askStash(working.value.size, actions)
            },
            AppCommand("ai", t("Write commit message with AI", "用 AI 写提交说明"), current != null) { view.value = MainView.AI },
            AppCommand("reflog", t("Reflog", "引用日志"), current != null) { view.value = MainView.REFLOG },
            AppCommand("close-window", t("Close window", "关闭窗口"), true) { exit() },
        ),
    )

    // Closing the window or quitting exits; the open repository is closed when App leaves.
    DisposableEffect(Unit) { RepoCloseEffect(state) }
    // Registers exit as the window's close request, and a quit handler that cancels the system
    // quit and calls exit instead, so quitting takes the same path as closing the window.
    DisposableEffect(Unit) {
        setRequestClose(exit)
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
            desktop.setQuitHandler { _, response -> response.cancelQuit(); exit() }
        }
        // Reopening the app from the dock shows the window again and brings it to the front.
        val reopen = AppReopenedListener { window.window.isVisible = true; window.window.toFront() }
        if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) desktop.addAppEventListener(reopen)
        // Returned as the effect's dispose result and given the handles registered here.
        DesktopListenerDisposer(setRequestClose, desktop, reopen)
    }
    // The folder given on the command line is opened at start.
    LaunchedEffect(Unit) { if (hasArgs && initial != null) openDir(initial, true, false) }
    // Work-tree changes refresh status, stashes, operation, branch sync and, when refs moved, history.
    LaunchedEffect(workTree) {
        // Keyed on workTree, so opening another repository cancels this loop and starts a new one;
        // a bare repository gets no watcher.
        val dir = workTree ?: return@LaunchedEffect
        // One refresh right away, so status and stashes appear before any change is seen.
        refresh(false)
        // Conflated: a burst of file events while a refresh runs leaves at most one pending
        // signal, so it causes one more refresh, not one per event.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // If no watcher could be started, the work tree is not watched and only the refresh above
        // happens.
        val watcher = withContext(Dispatchers.IO) { watchWorkTreeChanges(GitCli(dir), changes) } ?: return@LaunchedEffect
        try {
            while (true) {
                awaitWorkTreeChange(changes)
                refresh(false)
            }
        } finally {
            // Runs when the effect is cancelled, on a repository change or when App leaves.
            watcher.close()
        }
    }

    // Built once per composition and placed in both layouts, above the Welcome screen and beside
    // the sidebar.
    val toolbar = AppToolbarContent(
        current, current?.result?.currentBranch, workTree, scope, commitListState, historyLock,
        { scope.launch(block = chooseAndOpen) }, askCloneAction, window, registry, searchFocus, available,
        operation.value != null || working.value.any { it.conflicted }, loading, query, operationBusy, branchSync,
        working, menuAnchor, conflictDrafts, state, dialog, openGeneration, selected, historyError, refsSeen,
        previewContent, view, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, preview,
        branchDrop, pullDialog, menu, scrollTarget, net, choosingDirectory, historyFocus,
    )
    // One GitCli per repository: the dialogs and views key their loads on it, so a refresh doesn't reload them.
    val repoCli = remember(workTree ?: current?.repo?.repository?.directory) {
        // A bare repository has no work tree, so its repository directory is used instead; the key
        // changes only when the directory does.
        current?.let { GitCli(workTree ?: it.repo.repository.directory) }
    }
    // Shown while an intent waits for confirmation; executing clears it first and runs the plan
    // through runOperation with history reload.
    preview.value?.let { intent ->
        OperationConfirmDialog(repoCli ?: return@let, intent, current?.result?.currentBranch, operationBusy.value,
            onDismiss = { preview.value = null },
            onExecute = { plan ->
                preview.value = null
                val (doing, done) = operationTitles(intent)
                runOperation(doing, { describeAction(doing, done, it) }) { executePlan(plan) }
            },
        )
    }
    // Fetch from the dialog keeps it open; Pull closes it and records the pull for Retry.
    if (pullDialog.value && workTree != null && repoCli != null) {
        PullDialog(repoCli, operationBusy.value, onDismiss = { pullDialog.value = false },
            onFetch = { remote -> netOperation(NetOp.FETCH) { fetch(remote) } },
            onPull = { settings -> pullDialog.value = false; netOperation(NetOp.PULL) { pull(settings) } },
        )
    }
    // The rebase editor hands its result to the preview dialog instead of running it directly.
    rebaseBase.value?.let { base ->
        InteractiveRebaseDialog(repoCli ?: return@let, base, operationBusy.value,
            onDismiss = { rebaseBase.value = null },
            onPreview = { rebaseBase.value = null; preview.value = it },
        )
    }
    // Focus goes to the root box at start, so its onPreviewKeyEvent sees shortcuts before any
    // field is focused.
    val rootFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { rootFocus.requestFocus() }
    // What the history list shows: the loaded commits matching the search, and the background
    // search's hits among them.
    val searchHits = remember { mutableStateOf<SearchResult?>(null) }
    // Restarted on every change of repository or query; the previous search is cancelled. The 250
    // ms delay means typing "fix" quickly starts only one search, for "fix", after the last key.
    LaunchedEffect(current, query.value) {
        searchHits.value = null
        val st = current ?: return@LaunchedEffect
        if (query.value.isBlank()) return@LaunchedEffect
        delay(250)
        // This effect's job is handed to the search along with the repository, query, path filter
        // and start ids.
        val job = coroutineContext.job
        searchHits.value = withContext(Dispatchers.IO) {
            searchInBackground(st.repo, query.value, st.history?.path, st.history?.startIds.orEmpty(), st, job)
        }
    }
    // Recomputed only when the repository state or the query changes, not on each composition.
    val filtered = remember(current, query.value) { current?.let { Filtered(it, query.value, filteredCommitIds(it, query)) } }
    val hits = searchHits.value?.ids.orEmpty()
    // Row indices to show: local matches plus background hits already loaded, without duplicates
    // and in history order. Filtered rows [0, 4] and hits at rows [4, 9] give [0, 4, 9].
    val shown = current?.let { st -> (filtered?.indices.orEmpty() + hits.mapNotNull { st.indexById[it] }).distinct().sorted() }.orEmpty()
    // Hits whose commits are not loaded yet; a non-zero count adds the footer that loads further
    // history.
    val unloadedHits = current?.let { st -> hits.count { st.indexById[it] == null } } ?: 0
    // A jump or a search scrolls the list to its target once it is shown.
    LaunchedEffect(scrollTarget.value, shown) {
        // The target's list row is its position within `shown`, not its commit index: commit index
        // 9 with shown [0, 4, 9] scrolls to row 2. If the commit is not shown, the effect waits
        // and retries when `shown` changes.
        val id = scrollTarget.value ?: return@LaunchedEffect
        val row = current?.indexById?.get(id)?.let { shown.indexOf(it) }?.takeIf { it >= 0 } ?: return@LaunchedEffect
        scrollToItem(commitListState, row)
        scrollTarget.value = null
    }
    // Worktrees and submodules for the sidebar groups.
    val sideGroups = remember { mutableStateOf<Pair<List<WorktreeInfo>, List<SubmoduleInfo>>>(emptyList<WorktreeInfo>() to emptyList()) }
    LaunchedEffect(workTree, revision.value) {
        // Reread whenever a refresh bumps revision, and emptied when no work tree is open.
        sideGroups.value = workTree?.let { withContext(Dispatchers.IO) { readWorktreesAndSubmodules(GitCli(it)) } }
            ?: (emptyList<WorktreeInfo>() to emptyList())
    }
    // Recreated when the busy flag flips, so branch dragging is only enabled while no command
    // runs; a drop stores source and target for the merge or rebase prompt.
    val dragState = remember(operationBusy.value) { BranchDragState(!operationBusy.value) { s, d -> branchDrop.value = s to d } }
    // Views below reach the command registry, text focus and drag state through these locals
    // rather than through parameters.
    CompositionLocalProvider(LocalCommands provides registry, LocalTextFocus provides textFocus, LocalBranchDrag provides dragState) {
        // The key handler is on the root and uses preview, so it sees key events before the
        // focused child does.
        Box(
            Modifier.fillMaxSize()
                .onPreviewKeyEvent { handleKeyEvent(registry, textFocus, it) }
                .focusRequester(rootFocus)
                .focusable(),
        ) {
            // With no repository, the toolbar sits above the Welcome screen; opening a recent one
            // restores its session.
            if (current == null) {
                Column(Modifier.fillMaxSize()) {
                    toolbar()
                    Welcome(
                        loading = loading.value,
                        recent = Settings.recentRepos,
                        onRecent = { openDir(File(it), true, true) },
                        onOpen = { scope.launch(block = chooseAndOpen) },
                        onClone = askCloneAction,
                    )
                }
            } else {
                // repoCli is rebuilt whenever its directory key changes, so with a repository open
                // it is not null.
                val cli = checkNotNull(repoCli)
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.weight(1f)) {
                        // The sidebar takes the dragged width and reaches the window's top edge.
                        Column(Modifier.width(sidebarWidth.value.dp).fillMaxHeight().background(Palette.rail).padding(8.dp)) {
                            // Room for the macOS window buttons, in the title-bar area that moves the window.
                            if (isMac()) Spacer(Modifier.fillMaxWidth().height(TitleBarHeight - 8.dp).titleBarGestures(window))
                            // One sidebar entry, highlighted when it is the current view and
                            // badged with a count.
                            val item = @Composable { target: MainView, label: String, icon: String, badge: Int ->
                                WorkspaceItem(label, icon, view.value == target, badge) { view.value = target }
                            }
                            item(MainView.HISTORY, t("History", "历史"), Icons.History, 0)
                            // The Changes badge counts every working file, staged or not.
                            item(MainView.CHANGES, t("Changes", "改动"), "M12 5v14 M5 12h14", working.value.size)
                            // The Conflicts item shows only while some file is conflicted or an
                            // operation such as a merge is in progress.
                            if (conflicted.isNotEmpty() || operation.value != null) {
                                item(
                                    MainView.CONFLICT, t("Conflicts", "冲突"),
                                    "M12 9v4 M12 17h.01 M10.3 3.9L1.8 18a2 2 0 0 0 1.7 3h17a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0z",
                                    conflicted.size,
                                )
                            }
                            item(MainView.FILES, t("Files", "文件"), Icons.Folder, 0)
                            item(MainView.STASH, t("Stashes", "储藏"), Icons.Stash, stashes.value.size)
                            // Compare appears only while a compare request exists.
                            if (compare.value != null) item(MainView.COMPARE, t("Compare", "比较"), Icons.Chart, 0)
                            item(MainView.INSIGHTS, t("Insights", "洞察"), "M3 3v18h18 M7 15l4-4 3 3 5-6", 0)
                            if (FeatureVisibility.visible("reflog")) {
                                item(MainView.REFLOG, t("Reflog", "引用日志"), "M1 4v6h6 M3.5 15a9 9 0 1 0 2.1-9.4L1 10", 0)
                            }
                            if (FeatureVisibility.visible("ai")) item(MainView.AI, t("AI", "AI"), "M12 3l2 5 5 2-5 2-2 5-2-5-5-2 5-2z", 0)
                            // Preview appears only while open has set README content.
                            if (previewContent.value != null) item(MainView.PREVIEW, "README", Icons.File, 0)
                            item(MainView.SETTINGS, t("Settings", "设置"), Icons.Settings, 0)
                            val (trees, modules) = sideGroups.value
                            val here = cli.workTree
                            // Menus opened from the sidebar clear the anchor before showing.
                            val showMenu = { entries: List<MenuEntry> -> menuAnchor.value = null; menu.value = entries }
                            val onOpen = { dir: File -> openDir(dir, true, false) }
                            // Revealing runs in a coroutine; revealAndReport gets the banner to
                            // report through.
                            val onReveal = { dir: File -> scope.launch { revealAndReport(dir, net) }; Unit }
                            RefSidebar(
                                current.result.refs, query.value, onSelect = { view.value = MainView.HISTORY; jump(it.commitId) },
                                Modifier.weight(1f).padding(top = 8.dp),
                                onBranchOpen = { ref ->
                                    val name = ref.label.name
                                    if (ref.label.kind == RefKind.REMOTE) {
                                        // A remote branch is checked out by name; a local branch
                                        // is switched to unless it is already current, in which
                                        // case nothing happens.
                                        actions.run(t("Checking out", "正在检出"), t("Checked out $name", "已检出 $name")) {
                                            checkoutRemote(name)
                                        }
                                    } else if (!ref.label.isCurrent) {
                                        actions.run(t("Switching", "正在切换"), t("Switched to $name", "已切换到 $name")) {
                                            switchTo(name)
                                        }
                                    }
                                },
                                onBranchMenu = { ref ->
                                    val name = ref.label.name
                                    val remote = ref.label.kind == RefKind.REMOTE
                                    val checkout = worktreeCheckoutItem(name, ref.label.isCurrent, trees, here, actions, remote)
                                    showMenu(if (remote) listOf(checkout) else branchMenu(
                                        name, ref.commitId, ref.label.isCurrent, current.result.currentBranch, actions,
                                        hasUpstream = branchSync.value[name]?.ahead != null,
                                        hasRemote = current.result.refs.any { it.label.kind == RefKind.REMOTE },
                                        onPush = { force -> if (force) forcePush(name) else netOperation(NetOp.PUSH) { pushBranch(name) } },
                                    ) + MenuSeparator + checkout)
                                },
                                branchColors = current.branchColors, onHover = { hoveredRef.value = it },
                                groups = listOfNotNull(
                                    worktreeGroup(trees, here, actions, onOpen, onReveal, showMenu),
                                    submoduleGroup(modules, cli, actions, onOpen, onReveal, showMenu),
                                ),
                                sync = branchSync.value, nowSeconds = System.currentTimeMillis() / 1000,
                                repositoryDirectory = current.repo.repository.directory,
                            )
                        }
                        // Each drag step adds its delta and clamps: a width of 300 dragged by 250
                        // stops at 480. The width is saved only when the drag ends.
                        WidthDragHandle(
                            t("Resize the sidebar", "调整侧栏宽度"),
                            onDrag = { sidebarWidth.value = (sidebarWidth.value + it.value).coerceIn(160f, 480f) },
                            onDragStopped = { Settings.updateSidebarWidth(sidebarWidth.value.toInt()) },
                        )
                        // The sidebar reaches the top, where the macOS window buttons sit; the toolbar is beside it.
                        Column(Modifier.weight(1f).fillMaxHeight()) {
                            // The toolbar sits above the main view, beside the sidebar.
                            toolbar()
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                val mod = Modifier.fillMaxSize()
                                val busy = operationBusy.value
                                when (view.value) {
                                    MainView.HISTORY -> Column(mod) {
                                        val st = current
                                        // Changing the branch filter keeps the current path filter
                                        // and reloads the history through showHistoryOf.
                                        BranchFilterBar(st.result.refs, st.history?.query?.refs.orEmpty(), busy || loading.value) { refs ->
                                            val path = st.history?.path
                                            showHistoryOf(
                                                scope, state, operationBusy, seeking, openGeneration, loading, historyLock,
                                                historyError, selected, scrollTarget, net, path, HistoryQuery(refs, path),
                                            )
                                        }
                                        // Clearing the path filter shows the whole history again.
                                        st.history?.path?.let { PathFilterBar(it, st.result) { showHistory(null) } }
                                        // The load error stays shown above the list until a later
                                        // history load succeeds.
                                        historyError.value?.let {
                                            Text(
                                                t("Couldn't load the history: $it", "无法读取历史：$it"),
                                                Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                                color = Palette.removed, fontSize = TypeScale.small,
                                            )
                                        }
                                        // The layout switches between list only and list with
                                        // detail depending on whether a commit is selected.
                                        CommitHistoryLayout(selected.value != null, Modifier.weight(1f), list = { insets ->
                                            CommitList(
                                                st, shown, selected.value, commitListState, onSelect = { selected.value = it },
                                                Modifier.fillMaxSize(),
                                                onMenu = { c ->
                                                    menuAnchor.value = null
                                                    menu.value = commitMenu(c, c.id == st.headId, st.result.currentBranch, actions)
                                                },
                                                onNearEnd = { scope.launch { loadMoreHistory(historyLock, state, loadingMore) } },
                                                footer = if (unloadedHits > 0) t(
                                                    "${countOf(unloadedHits, "more match", "more matches")} further back",
                                                    "更早的历史里还有 $unloadedHits 个匹配",
                                                ) else null,
                                                onFooter = { scope.launch { loadMoreHistory(historyLock, state, loadingMore) } },
                                                sidebarHighlight = hoveredRef.value?.let { st.indexById[it.commitId] }
                                                    ?.let { st.rows[it].nodeTrack.line },
                                                historyInsets = insets, focusRequester = historyFocus,
                                                uncommitted = working.value.size, onUncommitted = { view.value = MainView.CHANGES },
                                            )
                                        }, detail = { sheet ->
                                            DetailPane(
                                                st, scope, historyLock, selected, scrollTarget, seeking, state, loadingMore, net,
                                                operationBusy, openGeneration, loading, historyError,
                                            )(sheet)
                                        })
                                    }
                                    // The Changes view reports whether history should reload
                                    // through onChanged, and runs its git work with onRun, which
                                    // doesn't reload history on its own.
                                    MainView.CHANGES -> ChangesView(
                                        cli, working.value, current.result.currentBranch, onChanged = { refresh(it) }, onRun = onRun,
                                        modifier = mod, busy = busy, externalRevision = revision.value, draft = draft,
                                        focus = changesFocus.value, onFocused = { changesFocus.value = null },
                                        onAi = if (FeatureVisibility.visible("ai")) ({ view.value = MainView.AI }) else null,
                                    )
                                    // The stash selection lives here, so it survives leaving and
                                    // returning to the view.
                                    MainView.STASH -> StashView(cli, stashes.value, actions, mod, stashSelected.value) {
                                        stashSelected.value = it
                                    }
                                    // The conflict drafts map is shared with the view, so edits
                                    // persist across refreshes until a fresh session clears them.
                                    MainView.CONFLICT -> ConflictView(
                                        cli, working.value, operation.value, conflictDrafts, onRun, { refresh(it) }, mod, busy,
                                    )
                                    // Failures and successes from the Files view go straight to
                                    // the banner; showing changes for a path focuses it in the
                                    // Changes view.
                                    MainView.FILES -> FilesView(
                                        cli, cli.workTree, revision.value,
                                        onShowChanges = { changesFocus.value = it; view.value = MainView.CHANGES },
                                        onShowHistory = { showHistory(it) },
                                        onFailure = { title, detail -> net.value = NetStatus(title, detail, NetState.FAILED) },
                                        modifier = mod, onRun = onRun,
                                        onSuccess = { net.value = NetStatus(it, "", NetState.DONE) }, busy = busy,
                                    )
                                    // Closing the comparison drops the request, which also removes
                                    // the Compare item, and returns to History.
                                    MainView.COMPARE -> compare.value?.let { request ->
                                        ComparisonView(
                                            cli.workTree, request, current.result.refs, onRequest = { compare.value = it },
                                            onOpenCommit = { view.value = MainView.HISTORY; jump(it) },
                                            onClose = { compare.value = null; view.value = MainView.HISTORY }, modifier = mod,
                                        )
                                    }
                                    MainView.INSIGHTS -> InsightsView(cli.workTree, mod)
                                    // Picking an entry in the reflog switches to History and jumps
                                    // to that commit.
                                    MainView.REFLOG -> ReflogView(
                                        current.repo, actions, { view.value = MainView.HISTORY; jump(it) }, mod, busy,
                                    )
                                    // The AI view writes into the same draft as the Changes view
                                    // and switches there when done.
                                    MainView.AI -> AiView(
                                        cli, aiConnection, draft, actions, revision.value, busy, { view.value = MainView.CHANGES }, mod,
                                    )
                                    MainView.SETTINGS -> SettingsView()
                                    // If the README content is gone, the view is empty.
                                    MainView.PREVIEW -> previewContent.value?.let {
                                        PreviewArea(it, onClose = { view.value = MainView.HISTORY })
                                    }
                                }
                            }
                        }
                    }
                    // A jump that pages through history can be cancelled from the status bar.
                    StatusBar(current, loadingMore.value, seeking.value?.let { seek -> { seek.job.cancel(); seeking.value = null } })
                }
            }
            // Retry repeats the recorded action when it was for the same NetOp; otherwise the
            // toolbar's version of that action runs.
            net.value?.let { status ->
                NetBanner(
                    status,
                    onAction = { op ->
                        lastNet.value?.takeIf { it.first == op }?.let { netOperation(op, it.second) } ?: netAction(op)
                    },
                    onDismiss = { net.value = null },
                    onCancel = if (status.cancellable) CancelOperationAction(runningOperation) else null,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                )
            }
            // The context menu shows wherever it was opened; dismissing clears it.
            menu.value?.let { entries -> GitMenuPopup(entries, onDismiss = { menu.value = null }, anchor = menuAnchor.value) }
            // One dialog at a time: any new request replaces the one shown.
            dialog.value?.let { spec -> ActionDialog(spec, onDismiss = { dialog.value = null }) }
            // The palette lists the same registry the key handler uses.
            if (showPalette.value) CommandPalette(registry, onDismiss = { showPalette.value = false })
            // A branch dropped on another asks whether to merge or rebase, then previews it.
            branchDrop.value?.let { (source, target) ->
                val choose = { kind: PreviewKind ->
                    branchDrop.value = null
                    runCatching { branchDropIntent(source, target, kind) }
                        .onSuccess { actions.preview(it) }
                        .onFailure {
                            // branchDropIntent threw for this pair, so a warning is shown and no
                            // preview opens.
                            net.value =
                                NetStatus(t("Can't do that with these branches", "这两个分支不能这样操作"), "", NetState.WARNING)
                        }
                    Unit
                }
                // Dismissing the menu drops the pending drop; both choices clear it before
                // previewing.
                GitMenuPopup(listOf(
                    MenuItem(t("Merge ${source.name} into ${target.name}…", "把 ${source.name} 合并到 ${target.name}…")) {
                        choose(PreviewKind.MERGE)
                    },
                    MenuItem(t("Rebase ${source.name} onto ${target.name}…", "把 ${source.name} 变基到 ${target.name}…")) {
                        choose(PreviewKind.REBASE)
                    },
                ), onDismiss = { branchDrop.value = null })
            }
        }
    }
}

/**
 * Opens [dir] in the background and publishes its state. A newer open, or one asked for while an
 * operation runs, wins: a stale result is closed unseen. [restoreSession] keeps the view,
 * selection and drafts when the same repository is opened again (refresh, recent).
 */
internal fun open(
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    scope: CoroutineScope,
    repoStateHolder: MutableState<RepoState?>,
    dialogState: MutableState<DialogSpec?>,
    operationBusyState: MutableState<Boolean>,
    openGenerationState: MutableState<Long>,
    loadingState: MutableState<Boolean>,
    commitListState: LazyListState,
    historyLoadLock: Mutex,
    selectedState: MutableState<CommitInfo?>,
    historyErrorState: MutableState<String?>,
    refsSeenState: MutableState<String?>,
    previewContentState: MutableState<PreviewContent?>,
    viewState: MutableState<MainView>,
    workingState: MutableState<List<WorkingFile>>,
    stashesState: MutableState<List<StashEntry>>,
    operationState: MutableState<GitOperation?>,
    draftSessionState: MutableState<String?>,
    stashSelectedState: MutableState<String?>,
    changesFocusState: MutableState<String?>,
    hoveredRefState: MutableState<RefTarget?>,
    queryState: MutableState<String>,
    previewState: MutableState<OperationIntent?>,
    branchDropState: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialogState: MutableState<Boolean>,
    menuState: MutableState<List<MenuEntry>?>,
    scrollTargetState: MutableState<String?>,
    netState: MutableState<NetStatus?>,
    dir: File,
    addToRecent: Boolean = true,
    restoreSession: Boolean = false,
) {
    // While a command runs, an open is ignored completely: no generation bump and no loading flag.
    if (operationBusyState.value) return
    // Each open takes a new generation. Opening A takes 5 and opening B takes 6; when A finishes,
    // 6 ≠ 5, so A's repository is closed unseen.
    val generation = ++openGenerationState.value
    // The state shown before this open; it is passed to the loader, compared afterwards to detect
    // a reopen of the same repository, and closed once the new state is published.
    val before = repoStateHolder.value
    loadingState.value = true
    scope.launch {
        // Filled by the loader on the IO thread and read back here after it returns.
        val initialRefs = AtomicReference<String>()
        val readme = AtomicReference<TextDocument?>()
        // The selected commit and any pending scroll target are passed to the loader.
        val wanted = listOfNotNull(selectedState.value?.id, scrollTargetState.value)
        val loaded = runCatching {
            // Held for the whole load, so a jump's or loadMore's page load can't run alongside it.
            historyLoadLock.withLock {
                withContext(
                    Dispatchers.IO,
                    OpenRepoStateLoader(dir, initialRefs, before, before?.result?.commits?.size ?: 0, wanted, readme),
                )
            }
        }
        // A newer open has started; this result is closed and nothing else changes.
        if (openGenerationState.value != generation) {
            loaded.getOrNull()?.repo?.close()
            return@launch
        }
        // Cleared only by the newest open, so a stale one can't hide the loading state of the load
        // that replaced it.
        loadingState.value = false
        // A failed open leaves the previous repository shown and open, and reports the error in
        // the banner.
        val next = loaded.getOrElse {
            netState.value = NetStatus(
                t("Couldn't open ${dir.name}", "无法打开 ${dir.name}"), it.message ?: it.toString(), NetState.FAILED,
            )
            return@launch
        }
        // Same repository when both states point at the same repository directory.
        val same = before != null && before.repo.repository.directory == next.repo.repository.directory
        // A list at its top stays there, so commits that the reload adds above its first row show.
        val atTop = commitListState.firstVisibleItemIndex == 0 && commitListState.firstVisibleItemScrollOffset == 0
        // The old repository is closed before the new state is published.
        before?.repo?.close()
        repoStateHolder.value = next
        // Keeps the list at its top so commits added above the first row come into view.
        if (atTop) commitListState.requestScrollToItem(0)
        refsSeenState.value = initialRefs.get()
        // The work tree path is recorded; a bare repository records the folder that was opened.
        if (addToRecent) Settings.addRecentRepo((next.repo.workTree ?: dir).path)
        // A reopen of the same repository that keeps the session stops here, leaving view,
        // selection, query and drafts untouched.
        if (same && restoreSession) return@launch
        // A different repository starts a fresh session; its README, when it has one, comes first.
        conflictDrafts.clear()
        dialogState.value = null
        selectedState.value = null
        historyErrorState.value = null
        previewContentState.value = readme.get()?.let { PreviewContent.Document(it) }
        // A repository with a README opens on its preview; otherwise on History.
        viewState.value = if (readme.get() != null) MainView.PREVIEW else MainView.HISTORY
        workingState.value = emptyList()
        stashesState.value = emptyList()
        operationState.value = null
        // Keys the draft and compare request; they are recreated only when this path differs from
        // the stored one.
        draftSessionState.value = next.repo.repository.directory.path
        stashSelectedState.value = null
        changesFocusState.value = null
        hoveredRefState.value = null
        queryState.value = ""
        previewState.value = null
        branchDropState.value = null
        pullDialogState.value = false
        menuState.value = null
        scrollTargetState.value = null
        // Suspends in this coroutine until the list has scrolled to its start.
        commitListState.scrollToItem(0)
    }
}

/**
 * Asks for a folder with the platform's chooser; null when cancelled, when a chooser is already
 * open, or when the chooser fails (the failure is shown in the status banner).
 */
internal suspend fun pickDirectory(
    window: FrameWindowScope,
    choosingDirectory: MutableState<Boolean>,
    state: MutableState<RepoState?>,
    net: MutableState<NetStatus?>,
    title: String,
): File? {
    // Only one chooser at a time; a second call returns null without opening another.
    if (choosingDirectory.value) return null
    choosingDirectory.value = true
    // The chooser starts in the folder above the current work tree, or with no start folder when
    // no repository is open.
    return try {
        // A modal chooser runs its own event loop: it is shown from a plain Swing event, not from
        // inside Compose's dispatcher, which must not be re-entered.
        withContext(Dispatchers.Swing) { chooseDirectory(window.window, title, state.value?.repo?.workTree?.parentFile) }
    } catch (e: Exception) {
        // A failing chooser is shown in the banner and treated like a cancel.
        net.value = NetStatus(t("Couldn't choose a folder", "无法选择文件夹"), e.message ?: e.toString(), NetState.FAILED)
        null
    } finally {
        // Cleared in finally, so a failed or cancelled chooser doesn't block the next one.
        choosingDirectory.value = false
    }
}

/**
 * Selects commit [id] and scrolls to it, loading more history until it shows up; a commit that no
 * shown branch reaches is selected without scrolling.
 */
internal fun jumpTo(
    repoState: RepoState,
    scope: CoroutineScope,
    selected: MutableState<CommitInfo?>,
    scrollTarget: MutableState<String?>,
    seeking: MutableState<Seek?>,
    state: MutableState<RepoState?>,
    historyLock: Mutex,
    loadingMore: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    id: String,
) {
    // Starting a jump cancels any jump still paging.
    seeking.value?.job?.cancel()
    seeking.value = null
    // A commit already loaded is selected and scrolled to at once, with no coroutine and no seek
    // recorded.
    repoState.indexById[id]?.let {
        selected.value = repoState.result.commits[it]
        scrollTarget.value = id
        return
    }
    val job = scope.launch {
        try {
            // A commit that none of the shown branches reach is loaded by id and selected, with a
            // warning and no scroll, since it will never appear in the list.
            if (withContext(Dispatchers.IO, OutsideBranchesCheck(repoState, id))) {
                selected.value = withContext(Dispatchers.IO, JumpCommitLoader(repoState, id))
                net.value = NetStatus(t("Not on the shown branches", "不在显示的分支上"), id.take(8), NetState.WARNING)
                return@launch
            }
            // Shares the flag with loadMore, so the near-end trigger doesn't start its own page
            // load while the jump is paging.
            loadingMore.value = true
            var now = state.value ?: return@launch
            // Pages forward while the commit is missing and more history exists; each page is
            // published, so the list grows as the search goes on.
            while (now.indexById[id] == null && now.result.truncated) {
                val before = now
                // Each page is loaded under historyLock from the state published by the previous
                // step.
                now = historyLock.withLock { withContext(Dispatchers.IO) { before.loadMore(GitRepo.PAGE_SIZE) } }
                state.value = now
            }
            // If the history ended without the commit, it is loaded by id, selected and scrolled
            // to; the scroll effect then waits until the commit is shown.
            selected.value = now.indexById[id]?.let { now.result.commits[it] }
                ?: withContext(Dispatchers.IO, JumpNowCommitLoader(now, id))
            scrollTarget.value = id
        } catch (e: CancellationException) {
            // Rethrown so a cancelled jump, from the status bar or a newer jump, is not reported
            // as a failure.
            throw e
        } catch (e: Exception) {
            net.value = NetStatus(t("Couldn't find ${id.take(8)}", "找不到 ${id.take(8)}"), e.message ?: e.toString(), NetState.FAILED)
        } finally {
            // Runs for success, failure and cancellation alike.
            loadingMore.value = false
            // Clears the seek only if it is still this one, so a newer jump's record is not
            // erased.
            if (seeking.value?.job == coroutineContext.job) seeking.value = null
        }
    }
    // Recorded so the status bar can offer to cancel and the next jump can cancel this one.
    seeking.value = Seek(id, job)
}

/** Shows the history of [path] only; null shows the whole history again. */
internal fun showHistoryOf(
    scope: CoroutineScope,
    state: MutableState<RepoState?>,
    operationBusy: MutableState<Boolean>,
    seeking: MutableState<Seek?>,
    openGeneration: MutableState<Long>,
    loading: MutableState<Boolean>,
    historyLock: Mutex,
    historyError: MutableState<String?>,
    selected: MutableState<CommitInfo?>,
    scrollTarget: MutableState<String?>,
    net: MutableState<NetStatus?>,
    path: String?,
    query: HistoryQuery = HistoryQuery(state.value?.history?.query?.refs.orEmpty(), path),
) {
    // No repository: nothing to filter.
    val now = state.value ?: return
    // Ignored while a command runs, as open is.
    if (operationBusy.value) return
    seeking.value?.job?.cancel()
    seeking.value = null
    // Only read, not bumped: an open started later invalidates this load, but this load never
    // invalidates an open.
    val generation = openGeneration.value
    loading.value = true
    scope.launch {
        val next = runCatching { historyLock.withLock { withContext(Dispatchers.IO) { loadHistoryState(now, query) } } }
        loading.value = false
        // Dropped when an open started or the state was replaced meanwhile, such as by a page load
        // or refresh; the new history it built is closed.
        if (openGeneration.value != generation || state.value !== now) {
            next.getOrNull()?.history?.close()
            return@launch
        }
        next.onSuccess {
            // The previous history is closed only after the new state is ready; selection and
            // scroll target are cleared since rows now differ.
            now.history?.close()
            state.value = it
            historyError.value = null
            selected.value = null
            scrollTarget.value = null
        }.onFailure {
            // A failed load keeps the current history and shows the error both above the list and
            // in the banner.
            historyError.value = it.message ?: it.toString()
            net.value = NetStatus(t("Couldn't load the history", "无法读取历史"), historyError.value.orEmpty(), NetState.FAILED)
        }
    }
}

/** Loads the next page of history, unless one is loading or the history is complete. */
internal suspend fun loadMore(
    historyLock: Mutex,
    state: MutableState<RepoState?>,
    loadingMore: MutableState<Boolean>,
    count: Int = GitRepo.PAGE_SIZE,
) {
    // Nothing to do without a repository.
    val now = state.value ?: return
    // Skips when a page is already loading or the history is complete.
    if (loadingMore.value || !now.result.truncated) return
    loadingMore.value = true
    try {
        val next = historyLock.withLock { withContext(Dispatchers.IO) { now.loadMore(count) } }
        // Published only if the state is still the one paged from; otherwise the page is
        // discarded.
        if (state.value === now) state.value = next
    } finally {
        // Cleared in finally, so a failed page doesn't block later ones.
        loadingMore.value = false
    }
}

/** Indices of the loaded commits that match [query] by the background search's rule, [matchesQuery]. */
internal fun filterCommits(commits: List<CommitInfo>, query: String): List<Int> {
    // Surrounding spaces are ignored; a blank query matches every commit, so three commits with
    // query "  " give [0, 1, 2].
    val q = query.trim()
    return commits.indices.filter { i ->
        val c = commits[i]
        // Matches against the short message, author, id and ref names, in that argument order.
        q.isEmpty() || matchesQuery(q, c.shortMessage, c.author, c.id, c.refs.map { it.name })
    }
}
