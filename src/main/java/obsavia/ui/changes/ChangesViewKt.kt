package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.WorkingFile
import obsavia.git.applySelection
import obsavia.logic.allFolderPaths
import obsavia.ui.CommitDraft
import obsavia.ui.DialogButton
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
import obsavia.ui.t
import kotlin.math.roundToInt

private val IndentStep = 14.dp
private val ListRowHeight = 26.dp
private val MinListWidth = 260.dp
private val MaxListWidth = 560.dp
private val CheckCellWidth = 34.dp
private val ScrollbarGutter = 10.dp
private val RowStart = 10.dp
private val RowEnd = 16.dp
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
    // This is keyed on cli, so opening another repository drops the old selection.
    var selected by remember(cli) { mutableStateOf<Selection?>(null) }

    // This is keyed on focus, so each new focus request is handled once. onFocused runs even when
    // the path isn't in the list, so an unknown path is still consumed.
    LaunchedEffect(focus) {
        // A null focus returns before onFocused, leaving nothing to acknowledge.
        val path = focus ?: return@LaunchedEffect
        // Prefer the unstaged side while the file still has unstaged edits.
        files.find { it.path == path }?.let { selected = Selection(it.path, staged = !it.hasUnstaged) }
        onFocused()
    }

    // This has no key, so the diff mode carries over when the repository changes.
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }
    var discardPending by remember { mutableStateOf<List<WorkingFile>>(emptyList()) }
    var revision by remember { mutableStateOf(0) }
    val tree = Settings.changesAsTree

    // Pruned whenever its list changes, so nothing stays checked once the
    // file behind it leaves the list.
    val unstagedState = remember(cli) { GroupState() }
    val stagedState = remember(cli) { GroupState() }

    // A file with both staged and unstaged edits appears in both groups.
    val unstaged = files.filter { it.hasUnstaged }
    val staged = files.filter { it.hasStaged }

    // The effect is keyed on the list's contents, so pruning runs only when the set of files
    // changes.
    LaunchedEffect(unstaged) { unstagedState.prune(unstaged) }
    LaunchedEffect(staged) { stagedState.prune(staged) }

    // Resolved selection: the stated one while its file is still in that
    // group, otherwise the top of the unstaged group or, failing that, the
    // staged one.
    val current = selected
    // The stated selection is kept only while its path is still in the group it names. For
    // example, once a file's only unstaged edits are staged, a selection of (path, staged = false)
    // falls through to the first unstaged file, or to the first staged one if nothing is unstaged.
    val resolvedSelection = current?.takeIf { stated ->
        (if (stated.staged) staged else unstaged).any { it.path == stated.path }
    } ?: unstaged.firstOrNull()?.let { Selection(it.path, staged = false) }
        ?: staged.firstOrNull()?.let { Selection(it.path, staged = true) }
    val selectedFile = resolvedSelection?.let { sel -> files.find { it.path == sel.path } }

    // Header toggle state: true while any folder is still open in either group.
    val unstagedFolders = remember(unstaged, tree) { if (tree) allFolderPaths(unstaged) else emptySet<String>() }
    val stagedFolders = remember(staged, tree) { if (tree) allFolderPaths(staged) else emptySet<String>() }
    // A folder counts as open whenever it is not in its group's collapsed set.
    val anyExpanded = (unstagedFolders - unstagedState.collapsed).isNotEmpty() ||
        (stagedFolders - stagedState.collapsed).isNotEmpty()

    BoxWithConstraints(modifier) {
        // The list may take at most half the pane, within MinListWidth..MaxListWidth.
        val fileCap = maxOf(MinListWidth, minOf(MaxListWidth, maxWidth / 2))
        var fileWidth by remember { mutableStateOf(Settings.changesWidth.dp) }
        // The stored width is clamped only for drawing. A width saved on a wider window still
        // applies once the pane grows again.
        val fileWidthNow = fileWidth.coerceIn(MinListWidth, fileCap)

        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(fileWidthNow).fillMaxHeight()) {
            Column(Modifier.fillMaxSize()) {
                ChangesToolbar(tree, anyExpanded) {
                    // This collapses every folder known right now, or reopens them all by clearing
                    // the collapsed sets.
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
                                stageFiles(picked)
                            },
                            MenuItem(t("Discard selected…", "丢弃所选…"), !busy && picked.isNotEmpty(), true) {
                                discardPending = picked
                            },
                            MenuSeparator,
                        ) + ignoreItems(picked)
                    },
                    Modifier.weight(1f),
                )
                HorizontalDivider()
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
                                unstageFiles(picked)
                            },
                        )
                    },
                    Modifier.weight(1f),
                )
                HorizontalDivider()
                // Unstaged files ticked in the list, committed on their own.
                val checked = if (allowCommitChecked) {
                    // Checks are matched against the current unstaged list, so a path that has
                    // left it is never committed.
                    unstaged.filter { it.path in unstagedState.checked }
                } else {
                    // With checked commits off, the count is 0 and nothing is passed on.
                    emptyList()
                }
                CommitBox(
                    cli,
                    branch,
                    staged.size,
                    checked.size,
                    !busy,
                    draft,
                    onAi,
                    { message, amend, done ->
                        apply(
                            t("Committing", "正在提交"),
                            t("Committed", "已提交"),
                            true,
                            { commit(message, amend) },
                            done,
                        )
                    },
                    { message, done ->
                        val success = if (checked.size == 1) {
                            // single() cannot throw here because the size was just checked to be
                            // 1.
                            t("Committed ${checked.single().path}", "已提交 ${checked.single().path}")
                        } else {
                            t("Committed ${countOf(checked.size, "file")}", "已提交 ${checked.size} 个文件")
                        }
                        apply(t("Committing", "正在提交"), success, true, { commitOnly(message, checked) }) {
                            // Only the paths that were committed are unticked. Anything ticked
                            // meanwhile stays checked.
                            unstagedState.checked = unstagedState.checked - checked.map { it.path }.toSet()
                            done()
                        }
                    },
                )
            }

            WidthDragHandle(
                t("Drag to resize the list", "拖动调整列表宽度"),
                Modifier.align(Alignment.CenterEnd),
                { delta -> fileWidth = (fileWidthNow + delta).coerceIn(MinListWidth, fileCap) },
                { Settings.updateChangesWidth(fileWidth.value.roundToInt()) },
            )
            }

            VerticalDivider()

            Column(
                Modifier.weight(1f).fillMaxHeight().background(Palette.panel),
            ) {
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
                        Segmented(
                            listOf(
                                DiffMode.Unified to t("Unified", "统一"),
                                DiffMode.Split to t("Split", "并排"),
                            ),
                            mode,
                        ) { mode = it }
                    }
                    HorizontalDivider()
                    PartialStageView(
                        cli,
                        selectedFile,
                        sel.staged,
                        revision + externalRevision,
                        mode,
                        busy,
                        { document, selection ->
                            apply(
                                t("Updating selected changes", "正在更新选中改动"),
                                t("Selected changes updated", "选中改动已更新"),
                                block = { applySelection(document, selection) },
                            )
                        },
                        Modifier.fillMaxWidth().weight(1f),
                    )
                } else {
                    // This is reached only when neither group has a file.
                    Message(t("Working tree is clean", "工作区是干净的"), Modifier.fillMaxSize())
                }
            }
        }
    }

    if (discardPending.isNotEmpty()) {
        // This captures the pending list before the confirm action clears it. The dialog text and
        // the discard both use this captured list, not the state.
        val discardTarget = discardPending
        AlertDialog(
            onDismissRequest = { discardPending = emptyList() },
            confirmButton = {
                DialogButton(t("Discard", "丢弃"), Palette.removed) {
                    // Pending is cleared before the command starts, so the dialog closes at once
                    // and a second click cannot queue the same discard twice.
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
                    apply(t("Discarding", "正在丢弃"), done, block = { discard(discardTarget) }) {
                        // Discarded paths are removed from the checks so they don't linger as
                        // ticked.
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
