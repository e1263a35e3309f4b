/*
 * Renders the working-tree changes pane: a resizable file list split into unstaged and staged
 * groups, a commit box under them, and a diff panel for the resolved selection beside the list.
 * Each group keeps its checked paths and collapsed folders in its own GroupState, which is pruned
 * whenever that group's file list changes. Every git action goes through runChangesOp and onRun.
 * On completion, finishChange runs the action's follow-up only on success, always reports
 * onChanged, and always bumps a shared revision counter. That counter, added to externalRevision,
 * is the reload key handed to PartialStageView. Row widths are measured once per row list, so
 * every row shares one horizontal scroll.
 */
package obsavia.ui.changes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.WorkingFile
import obsavia.git.applySelection
import obsavia.logic.ChangeRow
import obsavia.logic.CheckState
import obsavia.logic.IgnoreTarget
import obsavia.logic.allFolderPaths
import obsavia.logic.checkState
import obsavia.logic.flattenChanges
import obsavia.ui.ChangeBadge
import obsavia.ui.CheckBox
import obsavia.ui.CommandRegistry
import obsavia.ui.CommitDraft
import obsavia.ui.DialogButton
import obsavia.ui.GitMenuPopup
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.IconButton
import obsavia.ui.Icons
import obsavia.ui.LocalCommands
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.MenuSeparator
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.WidthDragHandle
import obsavia.ui.codeFont
import obsavia.ui.countOf
import obsavia.ui.history.DiffMode
import obsavia.ui.history.Message
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight
import obsavia.ui.t
import obsavia.ui.textInputFocus
import obsavia.ui.uiFont

/**
 * Horizontal offset added per nesting depth; Indent uses the same step to place its guides.
 */
private val IndentStep = 12.dp
/**
 * Fixed height of every list row; the row content is vertically centred inside it.
 */
private val ListRowHeight = 26.dp
/**
 * Lower and upper bounds on the list width; see fileCap in ChangesView for how half the pane width
 * is clamped between them.
 */
private val MinListWidth = 260.dp
private val MaxListWidth = 560.dp
// The width of the checkbox cell of a row.
private val CheckCellWidth = 34.dp
// The track at the right edge reserved for the scrollbars.
private val ScrollbarGutter = 10.dp
/**
 * RowStart, RowEnd and RowGap are used both to lay out a row in ChangeLine and to sum its width in
 * widestRow, so changing one place without the other makes the shared scroll width disagree with
 * what is drawn.
 */
private val RowStart = 10.dp
private val RowEnd = 8.dp
private val RowGap = 6.dp

/** The working tree at a glance: the changed files in an unstaged and a
 *  staged group with a commit box below, and the selected file's changes
 *  beside the list. */
@Composable
fun ChangesView(
    cli: GitCli,
    files: List<WorkingFile>,
    branch: String?,
    onChanged: (Boolean) -> Unit,
    onRun: (String, String, (GitCli) -> GitResult, (Boolean) -> Unit) -> Unit,
    modifier: Modifier,
    busy: Boolean = false,
    externalRevision: Int = 0,
    draft: CommitDraft = remember(cli) { CommitDraft() },
    focus: String? = null,
    onFocused: () -> Unit = {},
    onAi: (() -> Unit)? = null,
    allowCommitChecked: Boolean = true,
) {
    // Keyed on cli, so switching to another repository drops the stated selection; the value may
    // name a file that has since left its group, which resolvedSelection below tolerates.
    var selected by remember(cli) { mutableStateOf<Selection?>(null) }

    // Runs each time focus changes. A null focus returns early without calling onFocused. A path
    // absent from files leaves the selection as it was, but onFocused is still called. A file with
    // only staged edits (hasUnstaged false) selects the staged side.
    LaunchedEffect(focus) {
        val path = focus ?: return@LaunchedEffect
        // Prefer the unstaged side while the file still has unstaged edits.
        files.find { it.path == path }?.let { selected = Selection(it.path, staged = !it.hasUnstaged) }
        onFocused()
    }

    // Not keyed on cli, so the diff mode survives a repository switch; it starts from the settings
    // default and is never written back to Settings here.
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }
    // A non-empty list opens the discard confirmation dialog at the bottom of this function; an
    // empty list closes it.
    var discardPending by remember { mutableStateOf<List<WorkingFile>>(emptyList()) }
    // Shared counter passed to the git helpers; finishChange increments it after each operation so
    // the diff panel reloads.
    val revision = remember { mutableStateOf(0) }
    // Read on each composition rather than held locally, so ViewSwitch changes it by writing the
    // setting.
    val tree = Settings.changesAsTree

    // Pruned whenever its list changes, so nothing stays checked once the
    // file behind it leaves the list.
    val unstagedState = remember(cli) { GroupState() }
    val stagedState = remember(cli) { GroupState() }

    // A file with both staged and unstaged edits passes both filters and is listed in both groups.
    val unstaged = files.filter { it.hasUnstaged }
    val staged = files.filter { it.hasStaged }

    // Pruning runs as an effect after composition, so for one frame a group's checked set may
    // still name paths that have left the list.
    LaunchedEffect(unstaged) { unstagedState.prune(unstaged) }
    LaunchedEffect(staged) { stagedState.prune(staged) }

    // Resolved selection: the stated one while its file is still in that
    // group, otherwise the top of the unstaged group or, failing that, the
    // staged one.
    val current = selected
    // Example: the user selected a.txt in the unstaged group, and a.txt is then fully staged. The
    // stated selection no longer matches its group, so the first unstaged file is shown instead,
    // not a.txt on the staged side. The fallback is computed, never written back to selected.
    val resolvedSelection = current?.takeIf { stated ->
        (if (stated.staged) staged else unstaged).any { it.path == stated.path }
    } ?: unstaged.firstOrNull()?.let { Selection(it.path, staged = false) }
        ?: staged.firstOrNull()?.let { Selection(it.path, staged = true) }
    // Null only when no selection resolves, because a resolved path always comes from files.
    val selectedFile = resolvedSelection?.let { sel -> files.find { it.path == sel.path } }

    // Header toggle state: true while any folder is still open in either group.
    val unstagedFolders = remember(unstaged, tree) { if (tree) allFolderPaths(unstaged) else emptySet<String>() }
    // In flat-list mode both folder sets are empty, so anyExpanded is false and the toolbar hides
    // its folder button.
    val stagedFolders = remember(staged, tree) { if (tree) allFolderPaths(staged) else emptySet<String>() }
    // A folder counts as open when its path is missing from the group's collapsed set; one open
    // folder in either group is enough.
    val anyExpanded = (unstagedFolders - unstagedState.collapsed).isNotEmpty() ||
        (stagedFolders - stagedState.collapsed).isNotEmpty()

    // BoxWithConstraints supplies maxWidth, which caps the list width against the whole pane.
    BoxWithConstraints(modifier) {
        // The list may take at most half the pane, within MinListWidth..MaxListWidth.
        val fileCap = maxOf(MinListWidth, minOf(MaxListWidth, maxWidth / 2))
        // Holds the raw stored width; only the clamped copy below is used for layout, so narrowing
        // the window shrinks the list without losing the remembered width.
        var fileWidth by remember { mutableStateOf(Settings.changesWidth.dp) }
        val fileWidthNow = fileWidth.coerceIn(MinListWidth, fileCap)

        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(fileWidthNow).fillMaxHeight()) {
            Column(Modifier.fillMaxSize()) {
                // Collapse-all assigns every folder path as collapsed in both groups; expand-all
                // clears both sets. Each assignment is a new set, which also invalidates the
                // remembered rows in ChangeGroup.
                ChangesToolbar(tree, anyExpanded) {
                    if (anyExpanded) {
                        unstagedState.collapsed = unstagedFolders
                        stagedState.collapsed = stagedFolders
                    } else {
                        unstagedState.collapsed = emptySet()
                        stagedState.collapsed = emptySet()
                    }
                }
                HorizontalDivider()
                ChangeGroup(
                    t("Unstaged", "未暂存"),
                    t("Nothing unstaged", "没有未暂存的改动"),
                    unstaged,
                    false,
                    unstagedState,
                    tree,
                    resolvedSelection,
                    { selected = Selection(it.path, staged = false) },
                    { picked ->
                        listOf<MenuEntry>(
                            MenuItem(t("Stage selected", "暂存所选"), !busy && picked.isNotEmpty()) {
                                // Staging clears the staged paths from the unstaged group's
                                // checked set only when the run succeeds.
                                stageFiles(unstagedState, onRun, onChanged, revision, picked)
                            },
                            MenuItem(t("Discard selected…", "丢弃所选…"), !busy && picked.isNotEmpty(), true) {
                                // Discard never runs directly from the menu; it only stores the
                                // picked files, and the confirmation dialog performs it.
                                discardPending = picked
                            },
                            MenuSeparator,
                        ) + ignoreItems(busy, onRun, onChanged, revision, picked)
                    },
                    Modifier.weight(1f),
                )
                HorizontalDivider()
                // The staged group's batch menu offers only unstaging; ignore and discard apply to
                // unstaged files alone.
                ChangeGroup(
                    t("Staged", "已暂存"),
                    t("Nothing staged", "没有已暂存的改动"),
                    staged,
                    true,
                    stagedState,
                    tree,
                    resolvedSelection,
                    { selected = Selection(it.path, staged = true) },
                    { picked ->
                        listOf<MenuEntry>(
                            MenuItem(t("Unstage selected", "取消暂存所选"), !busy && picked.isNotEmpty()) {
                                unstageFiles(stagedState, onRun, onChanged, revision, picked)
                            },
                        )
                    },
                    Modifier.weight(1f),
                )
                HorizontalDivider()
                // Unstaged files ticked in the list, committed on their own.
                val checked = if (allowCommitChecked) {
                    // Keeps unstaged-list order and drops checked paths that are no longer
                    // unstaged. With allowCommitChecked false the list is empty, and CommitBox
                    // then hides the commit-checked action.
                    unstaged.filter { it.path in unstagedState.checked }
                } else {
                    emptyList()
                }
                // Both commit paths pass historyChanged = true to runChangesOp, unlike staging,
                // discarding and ignoring.
                CommitBox(
                    cli,
                    branch,
                    staged.size,
                    checked.size,
                    !busy,
                    draft,
                    onAi,
                    { message, amend, done ->
                        runChangesOp(
                            onRun, onChanged, revision,
                            t("Committing", "正在提交"),
                            t("Committed", "已提交"),
                            true,
                            { it.commit(message, amend) },
                            done,
                        )
                    },
                    { message, done ->
                        val success = if (checked.size == 1) {
                            // One file names its path in the success text; two or more use the
                            // counted form.
                            t("Committed ${checked.single().path}", "已提交 ${checked.single().path}")
                        } else {
                            t("Committed ${countOf(checked.size, "file")}", "已提交 ${checked.size} 个文件")
                        }
                        // On success the committed paths leave the unstaged checked set before
                        // done, which lets CommitBox clear the message; on failure neither
                        // happens.
                        runChangesOp(onRun, onChanged, revision, t("Committing", "正在提交"), success, true, { it.commitOnly(message, checked) }) {
                            unstagedState.checked = unstagedState.checked - checked.map { it.path }.toSet()
                            done()
                        }
                    },
                )
            }

            // Each drag delta is applied to the clamped width, so dragging past a bound does not
            // build up hidden slack. The stored setting is written as whole dp, and only in the
            // second callback.
            WidthDragHandle(
                t("Drag to resize the list", "拖动调整列表宽度"),
                Modifier.align(Alignment.CenterEnd),
                { delta -> fileWidth = (fileWidthNow + delta).coerceIn(MinListWidth, fileCap) },
                { Settings.updateChangesWidth(fileWidth.value.roundToInt()) },
            )
            }

            VerticalDivider()

            // The diff panel takes all the width the list leaves.
            Column(
                Modifier.weight(1f).fillMaxHeight().background(Palette.panel),
            ) {
                // Both values are non-null together, or both are null when neither group has
                // files, in which case the clean-tree message is shown.
                if (resolvedSelection != null && selectedFile != null) {
                    val sel = resolvedSelection
                    Row(
                        Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            sel.path,
                            Modifier.weight(1f),
                            color = Palette.muted,
                            fontSize = TypeScale.small,
                            fontFamily = codeFont,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Switching between unified and split only changes the local mode; the
                        // diff is reloaded by PartialStageView as it sees fit.
                        Segmented(
                            listOf(
                                DiffMode.Unified to t("Unified", "统一"),
                                DiffMode.Split to t("Split", "并排"),
                            ),
                            mode,
                        ) { mode = it }
                    }
                    HorizontalDivider()
                    // The reload key is the sum of the local and external counters, so a bump on
                    // either side changes it. For example, local 3 and external 5 give 8, and the
                    // next local operation gives 9. Applying a selection passes historyChanged as
                    // false.
                    PartialStageView(
                        cli,
                        selectedFile,
                        sel.staged,
                        revision.value + externalRevision,
                        mode,
                        busy,
                        { document, selection ->
                            runChangesOp(
                                onRun, onChanged, revision,
                                t("Updating selected changes", "正在更新选中改动"),
                                t("Selected changes updated", "选中改动已更新"),
                                op = { it.applySelection(document, selection) },
                            )
                        },
                        Modifier.fillMaxWidth().weight(1f),
                    )
                } else {
                    // Shown whenever no file resolves, which means both groups are empty.
                    Message(t("Working tree is clean", "工作区是干净的"), Modifier.fillMaxSize())
                }
            }
        }
    }

    if (discardPending.isNotEmpty()) {
        // The list is copied before the callbacks run, because the confirm action clears
        // discardPending before it starts the discard.
        val discardTarget = discardPending
        AlertDialog(
            onDismissRequest = { discardPending = emptyList() },
            confirmButton = {
                DialogButton(t("Discard", "丢弃"), Palette.removed) {
                    // Cleared first so the dialog closes at once, while the git operation runs on
                    // the snapshot.
                    discardPending = emptyList()
                    val done = if (discardTarget.size == 1) {
                        t(
                            "Discarded changes to ${discardTarget.single().path}",
                            "已丢弃 ${discardTarget.single().path} 的改动",
                        )
                    } else {
                        t(
                            "Discarded changes to ${countOf(discardTarget.size, "file")}",
                            "已丢弃 ${discardTarget.size} 个文件的改动",
                        )
                    }
                    // On success the discarded paths are removed from the unstaged checked set;
                    // the staged group's set is left to its own pruning.
                    runChangesOp(onRun, onChanged, revision, t("Discarding", "正在丢弃"), done, op = { it.discard(discardTarget) }) {
                        unstagedState.checked = unstagedState.checked - discardTarget.map { it.path }.toSet()
                    }
                }
            },
            dismissButton = {
                DialogButton(t("Cancel", "取消")) { discardPending = emptyList() }
            },
            title = { Text(t("Discard changes?", "丢弃改动？")) },
            text = { Text(discardMessage(discardTarget), fontSize = TypeScale.body) },
            shape = RoundedCornerShape(10.dp),
            containerColor = Palette.field,
        )
    }
}

/** Confirmation copy for unstaged discard — the worst (delete-untracked) case included
 *  when the selection contains new files, so the warning matches the outcome. */
fun discardMessage(files: List<WorkingFile>): String {
    // Counts untracked files, which the discard deletes outright instead of reverting.
    val fresh = files.count { it.untracked }
    // A single file gets its own sentence: deletion if it is untracked, otherwise discarding its
    // unstaged changes.
    if (files.size == 1) {
        val f = files.single()
        return if (f.untracked)
            t("\u201c${f.path}\u201d is a new file. It will be permanently deleted.",
              "\u300c${f.path}\u300d\u662f\u65b0\u6587\u4ef6\uff0c\u5c06\u88ab\u6c38\u4e45\u5220\u9664\u3002")
        else t("Unstaged changes to \u201c${f.path}\u201d will be permanently discarded.",
               "\u300c${f.path}\u300d\u672a\u6682\u5b58\u7684\u6539\u52a8\u5c06\u88ab\u6c38\u4e45\u4e22\u5f03\u3002")
    }
    val base = t("Unstaged changes to ${countOf(files.size, "file")} will be permanently discarded.",
                 "${files.size} \u4e2a\u6587\u4ef6\u672a\u6682\u5b58\u7684\u6539\u52a8\u5c06\u88ab\u6c38\u4e45\u4e22\u5f03\u3002")
    // Example: three files, one of them untracked, give the counted base sentence followed by a
    // second sentence about the one new file. With no untracked files the base sentence stands
    // alone.
    return if (fresh == 0) base
    else base + t(" ${countOf(fresh, "new file")} will be permanently deleted.",
                  "\u5176\u4e2d $fresh \u4e2a\u65b0\u6587\u4ef6\u4f1a\u88ab\u6c38\u4e45\u5220\u9664\u3002")
}

/** Toolbar: view switch + Collapse/Expand-all folders (tree view only). */
@Composable
private fun ChangesToolbar(tree: Boolean, anyFolderOpen: Boolean, onToggleFolders: () -> Unit) {
    // Title on the left takes the spare width; the folder button and view switch sit at the right
    // end.
    Row(Modifier.fillMaxWidth().height(30.dp).padding(start = 14.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t("Changes", "\u672c\u5730\u6539\u52a8"), color = Palette.muted, fontSize = TypeScale.small,
            modifier = Modifier.weight(1f))
        // The folder button exists only in tree mode, and its icon and hint follow anyFolderOpen,
        // so one button alternates between collapsing and expanding.
        if (tree) {
            // One button toggles collapse-all <-> expand-all for the folder tree.
            Hint(if (anyFolderOpen) t("Collapse all folders", "\u6536\u8d77\u5168\u90e8\u6587\u4ef6\u5939")
                 else t("Expand all folders", "\u5c55\u5f00\u5168\u90e8\u6587\u4ef6\u5939")) {
                IconButton(if (anyFolderOpen) Icons.CollapseAll  // collapse (arrows inward)
                           else Icons.ExpandAll,                  // expand (arrows outward)
                    onClick = onToggleFolders)
            }
        }
        ViewSwitch(tree)
    }
}

// View switch of the changes pane, which toggles
// between a flat list and a folder tree.
@Composable
private fun ViewSwitch(tree: Boolean) {
    // Two segments share one bordered, clipped outline; the segment matching the current mode is
    // filled and its icon drawn in ink.
    val shape = RoundedCornerShape(5.dp)
    Row(
        Modifier.border(1.dp, Palette.line, shape).clip(shape)) {
        listOf(
            Triple(false, Icons.List, t("List", "平铺")),
            Triple(true, Icons.Folder, t("By folder", "按文件夹"))
        ).forEach { (asTree, icon, label) ->
            Hint(label) {
                Box(Modifier.size(28.dp, 22.dp)
                        .background(if (asTree == tree) Palette.raised else Color.Transparent)
                        .clickable(role = Role.RadioButton) {
                            // Only the setting is written; the pane picks the new mode up when it
                            // reads Settings.changesAsTree.
                            Settings.updateChangesAsTree(asTree)
                        }
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center) {
                    Icon(icon,
                        if (asTree == tree) Palette.ink else Palette.muted,
                        size = 14.dp)
                }
            }
        }
    }
}

// Карточка группы изменений: заголовок, список или текст для пустой группы, и нижняя панель.
@Composable
private fun ChangeGroup(
    title: String,
    empty: String,
    files: List<WorkingFile>,
    staged: Boolean,
    group: GroupState,
    tree: Boolean,
    current: Selection?,
    onSelect: (WorkingFile) -> Unit,
    batchMenu: (List<WorkingFile>) -> List<MenuEntry>,
    modifier: Modifier,
) {
    // The visible rows depend on the files, the mode and the collapsed set. Because toggling
    // folders assigns a new set, remember recomputes the rows then.
    val rows = remember(files, tree, group.collapsed) {
        flattenChanges(files, tree, group.collapsed)
    }
    // Checked files in list order; paths checked but not in this group are ignored.
    val picked = files.filter { it.path in group.checked }
    // Aggregate state over every path in the group, which drives the footer checkbox.
    val state = checkState(files.map { it.path }, group.checked)

    Column(modifier) {
        // Всегда видимый заголовок группы с числом файлов
        Row(Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The count is of files in the group, not of visible rows, so collapsed folders do not
            // lower it.
            Text("$title · ${files.size}", color = Palette.muted, fontSize = TypeScale.small)
        }
        HorizontalDivider()
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (files.isEmpty()) {
                Text(empty, color = Palette.faint, fontSize = TypeScale.small, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            } else {
                // Only a non-empty group builds the scrolling list.
                ChangeList(rows, staged, tree, group, current, onSelect)
            }
        }
        HorizontalDivider()
        // Footer toggle: when every file is checked it clears the set; otherwise it checks every
        // file. Example: two of five checked (SOME) becomes all five checked. The batch menu is
        // rebuilt from the current picked list on each composition.
        GroupFooter(
            allState = state, picked = picked.size, hasFiles = files.isNotEmpty(),
            menu = batchMenu(picked),
            onToggleAll = remember(group, state, files) {
                { group.checked = if (state == CheckState.ALL) emptySet() else files.mapTo(HashSet()) { it.path } }
            },
        )
    }
}

@Composable
private fun ChangeList(
    rows: List<ChangeRow>,
    staged: Boolean,
    /** Show the working list as a directory tree instead of a flat list. */
    tree: Boolean,
    group: GroupState,
    current: Selection?,
    onSelect: (WorkingFile) -> Unit,
) {
    // Holds the vertical position of the lazy list; the vertical scrollbar reads it.
    val listState = rememberLazyListState()
    // The horizontal scroll shared by all rows.
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Measures row labels once per row list so the widest row can set a common width.
    val measurer = rememberTextMeasurer()
    // The width of the widest row, shared by all rows so they scroll together.
    val contentWidth = remember(rows, tree, density) { widestRow(rows, tree, measurer, density).dp }

    // Whether there is horizontal overflow to scroll. When there is not, the
    // horizontal scrollbar is not drawn and the list gets no bottom padding.
    val canHorizontalScroll = scroll.maxValue > 0 && scroll.maxValue != Int.MAX_VALUE

    // Box: the list claims the whole area, the scrollbars float on top of it.
    // The vertical scrollbar sits at the right edge; the horizontal one at the
    // bottom, only if there is something to scroll to.
    Box(Modifier.fillMaxSize()) {
        // A narrow empty track at the end for the vertical scrollbar (see ScrollbarGutter).
        LazyColumn(
            Modifier.fillMaxSize().padding(end = ScrollbarGutter),
            listState,
            // The bottom padding only when the horizontal scrollbar is shown.
            contentPadding = PaddingValues(bottom = if (!canHorizontalScroll) 0.dp else 10.dp),
        ) {
            // Items are emitted into this LazyColumn's scope, with stable keys from each row.
            changeListItems(rows, group, tree, staged, current, contentWidth, scroll, onSelect, this)
        }
        // Vertical is always; horizontal only when there is something to scroll.
        VerticalScrollbar(
            rememberScrollbarAdapter(listState),
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
        )
        // With nothing to scroll horizontally the bar is left out, which matches the zero bottom
        // padding above.
        if (canHorizontalScroll) {
            // The right end is pulled back by the scrollbar gutter and the
            // checkbox cell.
            HorizontalScrollbar(
                rememberScrollbarAdapter(scroll),
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(end = ScrollbarGutter + CheckCellWidth),
            )
        }
    }
}

@Composable
internal fun ChangeLine(
    row: ChangeRow,
    tree: Boolean,
    staged: Boolean,
    selected: Boolean,
    state: CheckState,
    contentWidth: Dp,
    scroll: ScrollState,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    // A click on the row body selects it; the checkbox cell at the end handles its own toggle and
    // does not select.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(ListRowHeight)
            .hoverRow()
            .rowHighlight(selected)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The body scrolls horizontally instead of clipping.
        Box(
            modifier = Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The content is laid out at the given width inside the scrolling strip.
            Row(
                modifier = Modifier.width(contentWidth).padding(start = RowStart, end = RowEnd),
                horizontalArrangement = Arrangement.spacedBy(RowGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The indent draws the depth guides and takes space even at depth zero, so the
                // spacedBy gap after it is always present; widestRow counts that gap too.
                Indent(row.depth)
                when (row) {
                    is ChangeRow.Folder -> {
                        // The chevron points down when the folder is open and is turned a quarter
                        // left when it is collapsed.
                        Icon(
                            Icons.ChevronDown,
                            Palette.muted,
                            Modifier.rotate(if (row.collapsed) -90f else 0f),
                            size = 12.dp,
                            strokeWidth = 3f,
                        )
                        Icon(
                            Icons.Folder,
                            Palette.muted,
                            size = 14.dp,
                        )
                        Text(
                            row.label,
                            color = Palette.muted,
                            fontSize = TypeScale.small,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // Number of paths the folder row covers.
                        Text(
                            "${row.paths.size}",
                            color = Palette.faint,
                            fontSize = TypeScale.caption,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    is ChangeRow.File -> {
                        // In tree mode a spacer takes the place of the folder arrow,
                        // so the badge lines up with folder rows.
                        if (tree) Spacer(Modifier.width(12.dp))

                        // The staged group shows the file's index status code and the unstaged
                        // group its worktree code, so a file listed in both groups can show
                        // different badges.
                        val (tag, color) = statusBadge(if (staged) row.file.index else row.file.worktree)
                        ChangeBadge(tag, color)

                        // The file name carries the full path as its hint.
                        Hint(row.file.path) {
                            // The name is the text after the last slash, or the whole path when
                            // there is none; the full path is the hint.
                            Text(
                                row.file.path.substringAfterLast('/'),
                                fontSize = TypeScale.body,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }

                        // In list mode the parent directory follows the file name.
                        if (!tree) {
                            // An empty result means the file sits at the root, and no directory
                            // text is drawn.
                            val dir = row.file.path.substringBeforeLast('/', "")
                            if (dir.isNotEmpty()) {
                                Text(
                                    dir,
                                    color = Palette.faint,
                                    fontSize = TypeScale.caption,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The checkbox sits outside the scrolling strip so it never scrolls away.
        val label = when (row) {
            is ChangeRow.Folder -> row.label
            is ChangeRow.File -> row.file.path.substringAfterLast('/')
        }
        // The accessibility description uses the folder label or the bare file name.
        CheckCell(state, t("Select $label", "勾选 $label"), Modifier.fillMaxHeight(), onToggle)
    }
}

// A fixed-width cell holding a tri-state checkbox. The whole cell is the toggle target,
// drawn without an indication, and is described to accessibility services by `label`.
@Composable
private fun CheckCell(
    state: CheckState,
    label: String,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    // The whole fixed-width cell is the toggle target. Indication is turned off, so pressing draws
    // no ripple, and only the CheckBox drawing shows the state.
    Box(
        modifier = modifier
            .width(CheckCellWidth)
            .triStateToggleable(
                state = when (state) {
                    // ALL maps to On, SOME to Indeterminate and NONE to Off, so a partly checked
                    // group reads as mixed to accessibility services.
                    CheckState.ALL -> ToggleableState.On
                    CheckState.SOME -> ToggleableState.Indeterminate
                    CheckState.NONE -> ToggleableState.Off
                },
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        CheckBox(state)
    }
}

@Composable
private fun GroupFooter(
    allState: CheckState,
    picked: Int,
    hasFiles: Boolean,
    menu: List<MenuEntry>,
    onToggleAll: () -> Unit,
) {
    // Local to this footer, so each group's batch menu opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(30.dp).background(Palette.rail)
            .padding(start = 8.dp, end = ScrollbarGutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Batch menu: the three-dots button opens the git menu.
        Box {
            Hint(t("Batch actions", "批量操作")) {
                // With no files the menu button is dimmed and not clickable.
                Box(
                    Modifier.size(28.dp, 22.dp).clip(RoundedCornerShape(4.dp)).hoverRow()
                        .clickable(enabled = hasFiles, role = Role.Button, onClick = { open = true })
                        .alpha(if (hasFiles) 1f else 0.45f)
                        .semantics { contentDescription = t("Batch actions", "批量操作") },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.More, Palette.muted, size = 16.dp, strokeWidth = 4f) }
            }
            // The popup is placed inside the same Box as the button and closes itself through the
            // callback.
            if (open) GitMenuPopup(menu, { open = false })
        }
        Spacer(Modifier.weight(1f))
        // Shows "Select all" while nothing is picked; otherwise it shows the number picked.
        Text(
            if (picked == 0) t("Select all", "全选") else t("$picked selected", "已选 $picked 个"),
            color = Palette.muted, fontSize = TypeScale.caption,
        )
        // The select-all cell is only dimmed when the group is empty, not disabled, so its toggle
        // can still run on an empty group, where it stores an empty set.
        CheckCell(allState, t("Select all", "全选"), onToggle = onToggleAll, modifier = Modifier.height(30.dp).alpha(if (hasFiles) 1f else 0.45f))
    }
}

/** Blank space for a row nested [depth] levels deep, with a guide line per level. */
@Composable
private fun Indent(depth: Int) {
    // Width is one step per level. For example, depth 2 gives 24dp with guides at 6dp and 18dp,
    // the middle of each step. Depth 0 gives zero width and no guides.
    Canvas(Modifier.width(IndentStep * depth).fillMaxHeight()) {
        // The guide colour is the line colour at half alpha.
        val guide = Palette.line.copy(alpha = 0.5f)
        val x = IndentStep.toPx() / 2
        repeat(depth) { level ->
            val guideX = IndentStep.toPx() * level + x
            drawLine(guide, Offset(guideX, 0f), Offset(guideX, size.height), 1f)
        }
    }
}

/**
 * How wide the widest row is: its indent, the fixed widths of chevron and badge, and the measured
 * widths of its labels, plus the row's padding and the gaps between its parts.
 */
private fun widestRow(
        rows: List<ChangeRow>,
        tree: Boolean,
        measurer: TextMeasurer,
        density: Density,
): Float {
    // Local shorthand so each label below is measured with this call's measurer and density.
    fun text(value: String, size: TextUnit): Dp = widestRowText(density, measurer, value, size)

    // An empty row list returns 0, which becomes a zero content width.
    var widest = 0.dp
    for (row in rows) {
        val parts = buildList {
            // The indent is always the first part, which matches Indent being the first child in
            // ChangeLine.
            add(IndentStep * row.depth)
            when (row) {
                is ChangeRow.Folder -> {
                    // The 12dp chevron and 14dp folder icon match the icon sizes drawn for a
                    // folder row.
                    add(12.dp)
                    add(14.dp)
                    add(
                            text(
                                    row.label,
                                    TypeScale.small,
                            )
                    )
                    add(
                            text(
                                    row.paths.size.toString(),
                                    TypeScale.caption,
                            )
                    )
                }
                is ChangeRow.File -> {
                    // The 12dp tree-mode spacer and a fixed 16dp allowance for the badge come
                    // before the measured name.
                    if (tree) add(12.dp)
                    add(16.dp)
                    add(
                            text(
                                    row.file.path.substringAfterLast('/'),
                                    TypeScale.body,
                            )
                    )
                    // The directory text is counted only in list mode, and only for paths that
                    // contain a slash, as in ChangeLine.
                    if (!tree) {
                        val dir = row.file.path.substringBeforeLast('/', "")
                        if (dir.isNotEmpty()) {
                            add(
                                    text(
                                            dir,
                                            TypeScale.caption,
                                    )
                            )
                        }
                    }
                }
            }
        }
        // Example for a root-level list-mode file with name 50dp and directory 40dp: parts are 0,
        // 16, 50 and 40, summing to 106dp. Adding three 6dp gaps, 10dp start, 8dp end and a
        // further 4dp gives 146dp.
        val width =
                RowStart +
                        RowEnd +
                        parts.fold(0.dp) { acc, part -> acc + part } +
                        RowGap * (parts.size - 1) +
                        4.dp
        if (width > widest) widest = width
    }
    // Returned as a plain dp value; the caller turns it back into Dp.
    return widest.value
}

/**
 * The letter shown for a status code, and the color it reads in. Anything unrecognised is treated
 * as a modification.
 */
fun statusBadge(code: Char): Pair<String, Color> =
    when (code) {
        'A' -> "A" to Palette.added
        'D' -> "D" to Palette.removed
        'R' -> "R" to Palette.renamed
        'C' -> "C" to Palette.copied
        'U' -> "U" to Palette.removed // unmerged
        '?' -> "?" to Palette.link
        else -> "M" to Palette.modified
    }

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
 * The follow-up runs only on success, but onChanged and the revision bump run either way, so the
 * list and diff refresh after a failed operation too.
 */
private fun finishChange(done: () -> Unit, onChanged: (Boolean) -> Unit, historyChanged: Boolean, revision: MutableState<Int>, ok: Boolean) {
    if (ok) done()
    onChanged(historyChanged)
    writeRevision(revision, readRevision(revision) + 1)
}

/**
 * Adapts a git operation to onRun and attaches finishChange as its completion. historyChanged
 * defaults to false; only the two commit paths pass true.
 */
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

/**
 * Only paths are passed on, and the same target decides which ignore file is written.
 */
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
    // One file names its path and more use the counted form, each naming the ignore file.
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
    // Any target other than GITIGNORE maps to the local exclude file, which also gets the
    // "locally" wording.
    val file = if (target == IgnoreTarget.GITIGNORE) ".gitignore" else ".git/info/exclude"
    val label = if (target == IgnoreTarget.GITIGNORE) t("$subject: add to $file", "$subject：加入 $file")
        else t("$subject locally: add to $file", "$subject（仅本机）：加入 $file")
    // Enabled only when not busy and at least one picked file is untracked; the action covers the
    // untracked files alone.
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
    // Example: five picked, two untracked gives an ignore label counting the two new files. When
    // all or none of the picked files are untracked, the plain label is used, and with none the
    // item is disabled anyway.
    val subject = if (fresh.isNotEmpty() && fresh.size < picked.size)
        t("Ignore ${countOf(fresh.size, "new file")}", "忽略所选 ${fresh.size} 个新文件")
    else t("Ignore selected", "忽略所选")
    // Two entries are always returned, one for each ignore destination, sharing the same subject
    // and enablement.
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

/**
 * Unstaging takes the whole list as picked from the staged group.
 */
private fun unstageOp(list: List<WorkingFile>, cli: GitCli): GitResult = cli.unstage(list)

/**
 * On success the unstaged paths leave the staged group's checked set, and the file's remaining
 * state is picked up when the lists refresh.
 */
private fun unstageFiles(stagedGroup: GroupState, onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit, onChanged: (Boolean) -> Unit, revision: MutableState<Int>, list: List<WorkingFile>) =
    runChangesOp(onRun, onChanged, revision,
        running = t("Unstaging", "正在取消暂存"),
        success = if (list.size == 1) t("Unstaged ${list.single().path}", "已取消暂存 ${list.single().path}") else t("Unstaged ${countOf(list.size, "file")}", "已取消暂存 ${list.size} 个文件"),
        op = { cli -> unstageOp(list, cli) },
        done = { stagedGroup.checked = stagedGroup.checked - list.map { it.path }.toSet() },
    )

/**
 * The lazy-list key for a row. Keys must be unique across the rows, or LazyColumn rejects the
 * list.
 */
private fun changeListKey(row: ChangeRow): Any {
    return row.key
}

internal fun changeListItems(rows: List<ChangeRow>, group: GroupState, tree: Boolean, staged: Boolean, current: Selection?, contentWidth: Dp, scroll: ScrollState, onSelect: (WorkingFile) -> Unit, lazyColumn: LazyListScope) {
    // One lazy item per row, each given the whole row list and its index, so the key and content
    // type are looked up from the same list the content is drawn from.
    lazyColumn.items(rows.size,key=ChangeListItemKey(::changeListKey,rows),contentType=ChangeListContentType(ChangeListNoContentType,rows)){ index -> ChangeListItemContent(rows,index,group,tree,staged,current,contentWidth,scroll,onSelect) }
}

private fun checkCellDescription(label: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription=label
}

private fun groupFooterOpen(openState: MutableState<Boolean>): Boolean {
    return openState.value
}

private fun setGroupFooterOpen(openState: MutableState<Boolean>, value: Boolean) {
    openState.value = value
}

// Single-line width of the text in the UI font at the given size.
private fun widestRowText(density: Density, measurer: TextMeasurer, value: String, size: TextUnit): Dp {
    // Measured on a single unwrapped line in the UI font. The layout's pixel width is converted to
    // dp with the current density, so widths track display scaling.
    val layout = measurer.measure(value,TextStyle(fontSize=size,fontFamily=uiFont),softWrap=false,maxLines=1)
    return with(density){ layout.size.width.toDp() }
}

private fun commitBoxMessage(messageDraft: CommitDraft): String {
    return messageDraft.message
}

internal fun setCommitBoxMessage(messageDraft: CommitDraft, message: String) {
    messageDraft.message=message
}

private fun commitBoxAmend(amendDraft: CommitDraft): Boolean {
    return amendDraft.amend
}

private fun setCommitBoxAmend(amendDraft: CommitDraft, amend: Boolean) {
    amendDraft.amend=amend
}

// With a registry the "commit" command runs; otherwise onCommit gets the trimmed message and clears the draft when done.
private fun commit(canCommit: Boolean, registry: CommandRegistry?, onCommit: (String, Boolean, () -> Unit) -> Unit, messageDraft: CommitDraft, amendDraft: CommitDraft) {
    // Does nothing when committing is not allowed. With a command registry, the named command runs
    // and the draft is left as it is here. Otherwise the trimmed message and amend flag are passed
    // on, and the draft is cleared only when done is called.
    if(!canCommit) return
    if(registry!=null){
        registry.execute("commit")
        return
    }
    onCommit(commitBoxMessage(messageDraft).trim(),commitBoxAmend(amendDraft)){
        setCommitBoxMessage(messageDraft, ""); setCommitBoxAmend(amendDraft, false)
    }
}

/**
 * Turning amend on launches fillCommitMessage in the composition's scope; turning it off clears
 * the message, including anything typed while amending.
 */
private fun toggleCommitAmend(scope: CoroutineScope, amendDraft: CommitDraft, cli: GitCli, messageDraft: CommitDraft) {
    setCommitBoxAmend(amendDraft, !commitBoxAmend(amendDraft))
    if(commitBoxAmend(amendDraft)) scope.launch{fillCommitMessage(cli,messageDraft)} else setCommitBoxMessage(messageDraft, "")
}

private fun commitBoxMessageChanged(messageDraft: CommitDraft, message: String) {
    setCommitBoxMessage(messageDraft,message)
}

// Commit message editor with the amend toggle, the commit button and the "commit only checked files" action.
@Composable private fun CommitBox(
    cli: GitCli,
    branch: String?,
    stagedCount: Int,
    checkedCount: Int,
    enabled: Boolean,
    draft: CommitDraft,
    onAi: (() -> Unit)?,
    onCommit: (message: String, amend: Boolean, done: () -> Unit) -> Unit,
    onCommitChecked: (message: String, done: () -> Unit) -> Unit,
) {
    // Reads and writes go straight to the draft object, so the text survives as long as the draft
    // does; the default draft is remembered per cli.
    var message: String by draft::message
    val amend: Boolean by draft::amend
    val scope: CoroutineScope = rememberCoroutineScope()
    val registry: CommandRegistry? = LocalCommands.current
    // Example: amend on, no staged files and message "fix" gives true; amend off with zero staged
    // files gives false even when a message is present.
    val canCommit: Boolean = enabled && message.isNotBlank() && (amend || stagedCount > 0)
    Column(
        modifier = Modifier.fillMaxWidth().background(Palette.rail).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = t("Commit message", "提交说明"),
                modifier = Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            // The amend toggle follows enabled, so it cannot be flipped while an operation is
            // running.
            Row(
                modifier = Modifier.clickable(enabled = enabled, onClick = { toggleCommitAmend(scope, draft, cli, draft) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The small square is filled with the accent colour while amend is on.
                Box(
                    modifier = Modifier.size(12.dp).background(
                        color = if (amend) Palette.accent else Palette.field,
                        shape = RoundedCornerShape(3.dp)
                    ).border(1.dp, Palette.line, RoundedCornerShape(3.dp)),
                )
                Text(t("Amend last commit", "修改上一次提交"), color = Palette.muted, fontSize = TypeScale.small)
            }
        }
        // Every edit writes to the draft immediately; the field is disabled while busy.
        BasicTextField(
            value = message,
            onValueChange = { commitBoxMessageChanged(draft, it) },
            modifier = Modifier.fillMaxWidth().height(110.dp).textInputFocus().onPreviewKeyEvent { ev ->
                // Cmd/Ctrl+Enter commits; the key is consumed on both down and up.
                if (ev.key == Key.Enter && (ev.isMetaPressed || ev.isCtrlPressed)) {
                    if (ev.type == KeyEventType.KeyDown) {
                        // Commits on key down only, and only when canCommit allows it; the
                        // matching key up is still consumed.
                        commit(
                            canCommit = canCommit,
                            registry = registry,
                            onCommit = onCommit,
                            messageDraft = draft,
                            amendDraft = draft,
                        )
                    }
                    true
                } else false
            }.background(Palette.ground, RoundedCornerShape(5.dp)).border(1.dp, Palette.line, RoundedCornerShape(5.dp))
                .padding(8.dp),
            enabled = enabled,
            textStyle = TextStyle(
                color = Palette.ink,
                fontSize = TypeScale.body,
                fontFamily = uiFont
            ),
            cursorBrush = SolidColor(Palette.accent),
        )
        if (onAi != null) {
            // Enabled only with staged files present, and hidden entirely when no handler is
            // given.
            TextButton(onClick = onAi, enabled = enabled && stagedCount > 0) {
                Text(t("Write with AI", "AI 生成"))
            }
        }
        // Without a branch name, such as on a detached head, the button names HEAD instead.
        val branchName: String = branch ?: t("HEAD", "当前提交")
        // In amend mode the label drops the branch and the staged count.
        val buttonText: String = if (amend) t("Amend last commit", "修改上一次提交") else t(
            "Commit to $branchName · ${countOf(stagedCount, "file")}",
            "提交到 $branchName · $stagedCount 个文件"
        )
        // A clickable Text serves as the commit button; it is dimmed and disabled whenever
        // canCommit is false.
        Text(
            text = buttonText,
            modifier = Modifier.fillMaxWidth().alpha(if (canCommit) 1f else 0.45f).clip(RoundedCornerShape(5.dp))
                .background(Palette.accent).clickable(enabled = canCommit, onClick = {
                    commit(
                        canCommit = canCommit,
                        registry = registry,
                        onCommit = onCommit,
                        messageDraft = draft,
                        amendDraft = draft,
                    )
                }).padding(vertical = 6.dp),
            color = Palette.onAccent,
            fontSize = TypeScale.body,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        // Offered only while files are checked and amend is off.
        if (checkedCount > 0 && !amend) {
            // Unlike the main button, this action does not need staged files, only a non-blank
            // message and no running operation.
            val canCommitChecked: Boolean = enabled && message.isNotBlank()
            Hint(
                t(
                    "Commits these files as they are on disk, without staging them. Staged changes in other files stay staged.",
                    "按磁盘上的内容直接提交这些文件，不经过暂存区；其他文件已暂存的改动留在暂存区。"
                )
            ) {
                Text(
                    text = t("Commit only the ${countOf(checkedCount, "checked file")}",
                        "只提交勾选的 $checkedCount 个文件"),
                    modifier = Modifier.fillMaxWidth().alpha(if (canCommitChecked) 1f else 0.45f)
                        .clip(RoundedCornerShape(5.dp))
                        .border(1.dp, Palette.line, RoundedCornerShape(5.dp))
                        .hoverRow()
                        .clickable(enabled = canCommitChecked, role = Role.Button) {
                            // Sends the trimmed message. The done callback clears the message but
                            // leaves amend untouched, and ChangesView also unchecks the committed
                            // files before calling it.
                            onCommitChecked(message.trim()) { message = "" }
                        }.padding(vertical = 5.dp),
                    color = Palette.ink,
                    fontSize = TypeScale.body,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

