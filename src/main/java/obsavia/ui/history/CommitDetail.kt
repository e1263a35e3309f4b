/*
 * Renders the detail view for one commit: a header with its message, author, parents and a
 * copy-hash button, a list of the files it changes, and a pane that shows the selected file's
 * diff, history or blame. CommitDetail owns the state (parent index, loaded change list, selected
 * file, tab and diff mode) and passes it down with callbacks, so the child composables only draw
 * and report clicks. Blocking reads run off the main thread, either in a LaunchedEffect on
 * Dispatchers.IO or through Loaded, which keys a Result to a value and shows a spinner or an error
 * until it arrives. Diffs are drawn unified or side by side from parsed DiffLine lists. Syntax
 * colours are computed on Dispatchers.Default and used only when the highlighted text equals the
 * shown line.
 */
package obsavia.ui.history

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.git.parseLfsPointer
import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind
import obsavia.logic.DiffSources
import obsavia.logic.DiffSyntax
import obsavia.logic.SourceDiff
import obsavia.logic.SyntaxKind
import obsavia.logic.SyntaxLine
import obsavia.logic.diffSources
import obsavia.logic.diffSyntaxCache
import obsavia.logic.emptyDiffMessage
import obsavia.logic.formatSize
import obsavia.logic.modeChange
import obsavia.logic.parseDiffLines
import obsavia.logic.toSplitRows
import obsavia.ui.Avatar
import obsavia.ui.ChangeBadge
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.changes.DiffSelection
import obsavia.ui.codeFont
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight
import obsavia.ui.t
import obsavia.ui.tools.BlameTraceView
import org.eclipse.jgit.diff.DiffEntry

/**
 * Row height that matches the 18.sp line height given to the code text in this file.
 */
internal val LineHeight = 18.dp

private val BlameColumn = 176.dp

/**
 * Shows the commit header, the list of changed files and the file pane, or a placeholder when
 * no commit is selected.
 */
@Composable
fun CommitDetail(
    repo: GitRepo,
    commit: CommitInfo?,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier,
    onShowFileHistory: (path: String) -> Unit = {},
) {
    // The early return means none of the state below exists while nothing is selected, so it all
    // starts fresh once a commit is chosen.
    if (commit == null) {
        Box(modifier, contentAlignment = Alignment.Center) { Text(t("Select a commit", "选择一个提交")) }
        return
    }
    // Keyed on the commit id, so each newly shown commit starts out compared against its first
    // parent (index 0).
    var parentIndex by remember(commit.id) { mutableStateOf(0) }
    // Null means loading. Because it is keyed on repo, commit and parent index, any change to them
    // clears it, and the file list shows "Loading…" until the effect below stores a Result.
    var changes by remember(repo, commit.id, parentIndex) { mutableStateOf<Result<List<FileChange>>?>(null) }
    // This is not keyed on parentIndex, so the selection survives a parent switch and the effect
    // can try to keep the same path selected.
    var selectedFile by remember(repo, commit.id) { mutableStateOf<FileChange?>(null) }
    // Tab and diff mode are not keyed, so picking Blame or Split carries over when the user moves
    // to another commit; the mode starts from Settings.defaultDiffMode.
    var tab by remember { mutableStateOf(FileTab.Diff) }
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }

    // Uses the same keys as changes, so a new commit or parent cancels any load still running and
    // starts a new one.
    LaunchedEffect(repo, commit.id, parentIndex) {
        // The selection is re-resolved by path against the new list, because FileChange objects
        // from the old list would no longer match by identity in ChangedFiles. Example: "a.kt"
        // stays selected after switching parents if the new list still holds that path; otherwise
        // the first file is chosen; on an empty or failed list the selection is null.
        changes = withContext(Dispatchers.IO) { loadChangedFiles(repo, commit, parentIndex) }
        // Keep the same file selected if it is still part of the change set.
        selectedFile = changes?.getOrNull()
            ?.firstOrNull { it.path == selectedFile?.path }
            ?: changes?.getOrNull()?.firstOrNull()
    }

    Column(modifier) {
        CommitHeader(commit, onOpenCommit)
        HorizontalDivider()
        // weight(1f) gives the list and the pane all the height left below the header.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            ChangedFiles(
                commit = commit,
                parentIndex = parentIndex,
                onParent = { parentIndex = it },
                changes = changes,
                selected = selectedFile,
                onSelect = { selectedFile = it },
                modifier = Modifier.width(340.dp).fillMaxHeight(),
            )
            VerticalDivider()
            // When no file is selected (still loading, failed or empty), a weighted Spacer fills
            // the space the pane would take.
            selectedFile?.let { file ->
                FilePane(
                    repo = repo,
                    commit = commit,
                    file = file,
                    tab = tab,
                    onTab = { tab = it },
                    mode = mode,
                    onMode = { mode = it },
                    onOpenCommit = onOpenCommit,
                    onShowFileHistory = onShowFileHistory,
                    modifier = Modifier.weight(1f).fillMaxHeight().background(Palette.panel),
                    parentIndex = parentIndex,
                )
            } ?: Spacer(Modifier.weight(1f))
        }
    }
}

/** The files [commit] changes against its parent at [parentIndex]; a failure is kept in the Result. */
internal fun loadChangedFiles(repo: GitRepo, commit: CommitInfo, parentIndex: Int): Result<List<FileChange>> =
    runLoadCatching { repo.changes(commit.id, parentIndex) }

/**
 * Clicking copies the full commit id, not the seven-character prefix shown, and switches the label
 * to a green "Copied" until another commit is displayed.
 */
@Composable
private fun CopyHash(commit: CommitInfo) {
    val clipboard = LocalClipboardManager.current

    val id = commit.id
    // Resets to "Copy" whenever a different commit is shown
    var copied by remember(id) { mutableStateOf(false) }
    val shape = RoundedCornerShape(5.dp)
    Row(
        modifier =
            Modifier
                .height(26.dp)
                .clip(shape)
                .border(1.dp, Palette.line, shape)
                .clickable {
                    clipboard.setText(AnnotatedString(commit.id))
                    copied = true
                }.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // take(7) shows at most the first seven characters; a shorter id is shown whole.
        Text(commit.id.take(7), fontSize = TypeScale.small, fontFamily = codeFont)
        Text(
            if (copied) t("Copied", "已复制") else t("Copy", "复制"),
            color = if (copied) Palette.added else Palette.muted,
            fontSize = TypeScale.small,
        )
    }
}

/** 提交头区：标题、正文、作者/日期/父提交/提交者、复制哈希。 */
@Composable
private fun CommitHeader(commit: CommitInfo, onOpenCommit: (String) -> Unit) {
    // The body is the text after the first blank line, or empty if there is none, with runs of
    // blank lines collapsed to one newline so the two allowed lines hold text. Example: "Fix
    // x\n\nLine a\n\n\nLine b" gives "Line a\nLine b".
    val body = commit.fullMessage.trim().substringAfter("\n\n", "").trim().replace(Regex("\n\\s*\n"), "\n")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            SelectionContainer {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // 标题限 2 行
                    Text(
                        commit.shortMessage,
                        fontSize = TypeScale.heading,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // A message with no blank line is a subject only, so no body text is drawn.
                    if (body.isNotEmpty()) {
                        Text(
                            body,
                            color = Palette.muted,
                            fontSize = TypeScale.small,
                            modifier = Modifier.padding(top = 4.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(commit.author)
                    Text("${commit.author} <${commit.email}>", color = Palette.muted, fontSize = TypeScale.small, maxLines = 1)
                }
                Text(formatTime(commit.timeSeconds), color = Palette.muted, fontSize = TypeScale.small, maxLines = 1)
                // A root commit has no parents, so the whole Parents label is left out.
                if (commit.parents.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Text(t("Parents", "父提交"), color = Palette.muted, fontSize = TypeScale.small)
                        // 点父提交哈希跳到该提交
                        for (parent in commit.parents) {
                            // Each parent shows its short hash, but the click passes the full
                            // parent id to onOpenCommit.
                            Text(parent.take(7),
                                fontFamily = codeFont, fontSize = TypeScale.small,
                                color = Palette.link,
                                modifier = Modifier.clickable { onOpenCommit(parent) })
                        }
                    }
                }
            }
            // 单独提交时补一行提交者与提交时间（提交者与作者相同则只显示时间）
            if (commit.committedSeparately) {
                // who is empty when both the committer's name and email equal the author's, which
                // gives "Committed by · <time>". The trailing space in the other branch keeps the
                // "·" separated from the email.
                val who = if (commit.committer == commit.author && commit.committerEmail == commit.email) ""
                          else "${commit.committer} <${commit.committerEmail}> "
                Text(
                    t("Committed by $who· ${formatTime(commit.commitTimeSeconds)}",
                      "提交者 $who· ${formatTime(commit.commitTimeSeconds)}"),
                    color = Palette.faint, fontSize = TypeScale.small,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // The left column takes weight(1f), so the copy button keeps its natural width at the
        // right edge.
        CopyHash(commit)
    }
}

// Lays out the file-count header, the parent selector for merge commits and the list of changed files.
@Composable
private fun ChangedFiles(
    commit: CommitInfo, parentIndex: Int, onParent: (Int) -> Unit,
    changes: Result<List<FileChange>>?, selected: FileChange?, onSelect: (FileChange) -> Unit,
    modifier: Modifier,
) {
    // A null Result leaves both list and error null (loading). A success sets only list, and a
    // failure sets only error.
    val list = changes?.getOrNull()
    val error = changes?.exceptionOrNull()
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The count reads zero while loading or after a failure, because list is null then.
            Text(t(countOf(list?.size ?: 0, "file"), "${list?.size ?: 0} 个文件"), color = Palette.muted, fontSize = TypeScale.small, modifier = Modifier.weight(1f))
            if (list != null) {
                // The totals add up each file's additions and deletions and appear only once the
                // list has loaded; the deletions line uses the Unicode minus sign, as FileRow
                // does.
                Text("+" + list.sumOf { it.additions }.toString(), color = Palette.added, fontSize = TypeScale.small)
                Text("−" + list.sumOf { it.deletions }.toString(), color = Palette.removed, fontSize = TypeScale.small)
            }
        }
        HorizontalDivider()
        // The parent selector appears only for merge commits. Choosing "Parent 2 · abc1234" calls
        // onParent(1), which in CommitDetail changes parentIndex and reloads the list.
        if (commit.parents.size > 1) {
            Row(
                Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(t("Compare", "对比"), color = Palette.muted, fontSize = TypeScale.small)
                Segmented(
                    options = commit.parents.mapIndexed { i, p -> i to t("Parent ${i + 1} · ${p.take(7)}", "父 ${i + 1} · ${p.take(7)}") },
                    selected = parentIndex, onSelect = onParent,
                )
            }
            HorizontalDivider()
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Error is tested before list, because a failed Result also leaves list null and would
            // otherwise look like endless loading. In the item rows, selection is matched by
            // identity (===), which works because CommitDetail always picks the selected file from
            // the current list.
            when {
                error != null -> item { Text(error.message.orEmpty(), color = Palette.removed, fontSize = TypeScale.small, modifier = Modifier.padding(12.dp)) }
                list == null -> item { Text(t("Loading…", "加载中…"), color = Palette.muted, fontSize = TypeScale.small, modifier = Modifier.padding(12.dp)) }
                else -> items(list, key = { it.path }) { change -> FileRow(change, change === selected, onSelect) }
            }
        }
    }
}

/** A changed file row in the commit-detail list. */
@Composable
fun FileRow(f: FileChange, selected: Boolean, onSelect: (FileChange) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(30.dp)
            .hoverRow()
            .rowHighlight(selected)
            .clickable { onSelect(f) }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each JGit change type maps to a one-letter tag and a colour from changeBadge.
        val (tag, color) = changeBadge(f.type)
        ChangeBadge(tag, color)

        // Renames and copies show the full "old → new" display path; others split into name and directory.
        val renamed = f.type == DiffEntry.ChangeType.RENAME || f.type == DiffEntry.ChangeType.COPY
        // Renames and copies keep the full display path. Otherwise "src/ui/Main.kt" splits into
        // name "Main.kt" and dir "src/ui", and a top-level "README" gets an empty dir, so no dir
        // text is drawn.
        val name = if (renamed) f.displayPath else f.displayPath.substringAfterLast('/')
        val dir = if (renamed) "" else f.displayPath.substringBeforeLast('/', "")

        // weight(1f, fill = false) on both texts lets them shrink with ellipsis when space runs
        // out, without padding to a fixed share when they are short.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = name,
                modifier = Modifier.weight(1f, fill = false),
                fontSize = TypeScale.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (dir.isNotEmpty()) Text(
                dir,
                modifier = Modifier.weight(1f, fill = false),
                color = Palette.faint,
                fontSize = TypeScale.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Only the last three characters of each mode are shown, so "100644" to "100755" reads
        // "644→755".
        f.modeChange?.let { m ->
            Text(m.old.takeLast(3) + "\u2192" + m.new.takeLast(3), color = Palette.modified, fontSize = TypeScale.caption, fontFamily = codeFont, maxLines = 1)
        }
        Text("+${f.additions}", color = Palette.added, fontSize = TypeScale.caption, maxLines = 1)
        Text("\u2212${f.deletions}", color = Palette.removed, fontSize = TypeScale.caption, maxLines = 1)
    }
}

/**
 * The when has no else, so it must cover every JGit ChangeType; a value that is not handled here
 * stops compilation instead of falling through.
 */
private fun changeBadge(type: DiffEntry.ChangeType): Pair<String, Color> = when (type) {
    DiffEntry.ChangeType.ADD -> "A" to Palette.added
    DiffEntry.ChangeType.DELETE -> "D" to Palette.removed
    DiffEntry.ChangeType.MODIFY -> "M" to Palette.modified
    DiffEntry.ChangeType.RENAME -> "R" to Palette.renamed
    DiffEntry.ChangeType.COPY -> "C" to Palette.copied
}

// File pane of the commit detail view: a header with the file path, a tab strip and,
// on the diff tab, a diff-mode strip, followed by the content for the chosen tab.
@Composable
private fun FilePane(
    repo: GitRepo,
    commit: CommitInfo,
    file: FileChange,
    tab: FileTab,
    onTab: (FileTab) -> Unit,
    mode: DiffMode,
    onMode: (DiffMode) -> Unit,
    onOpenCommit: (String) -> Unit,
    onShowFileHistory: (String) -> Unit,
    modifier: Modifier,
    parentIndex: Int = 0,
) {
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                file.displayPath,
                modifier = Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
                fontFamily = codeFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The three tab labels map to FileTab values, and a click is passed up to
            // CommitDetail, which owns the tab state.
            Segmented(
                listOf(
                    FileTab.Diff to t("Changes", "改动"),
                    FileTab.History to t("History", "历史"),
                    FileTab.Blame to "Blame",
                ),
                tab,
            ) { onTab(it) }
            // The Unified/Split strip is shown only on the diff tab, though the chosen mode is
            // kept while other tabs are open.
            if (tab == FileTab.Diff) {
                Segmented(
                    listOf(
                        DiffMode.Unified to t("Unified", "统一"),
                        DiffMode.Split to t("Split", "并排"),
                    ),
                    mode,
                ) { onMode(it) }
            }
        }
        HorizontalDivider()
        // All three tab bodies share one modifier that takes the height left under the header row.
        val body = Modifier.fillMaxWidth().weight(1f)
        when (tab) {
            FileTab.Diff -> DiffContent(repo, file, mode, body)
            FileTab.History -> HistoryContent(repo, commit, file, onOpenCommit, onShowFileHistory, body)
            // Blame is the only tab given parentIndex, along with the commit and file.
            FileTab.Blame -> BlameTraceView(repo, commit, file, onOpenCommit, body, parentIndex)
        }
    }
}

/** Runs a blocking [load] off the main thread, showing a spinner / message around its [content]. */
@Composable
fun <T : Any> Loaded(
    key: Any,
    modifier: Modifier,
    load: () -> T,
    content: @Composable (T) -> Unit,
) {
    // Keyed on key, so a new key resets the result to null, and the spinner shows until the new
    // load finishes.
    val state = remember(key) { mutableStateOf<Result<T>?>(null) }
    // Only key restarts the load. A new load lambda with the same key is ignored, so key must
    // cover everything load reads.
    LaunchedEffect(key) {
        // runCatching turns an exception from load into a failed Result, which is shown below as a
        // message instead of being thrown out of the effect.
        state.value = withContext(Dispatchers.IO) { runCatching(load) }
    }
    val current = state.value
    when {
        current == null -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
        // The error text uses the exception's message, which can read "null" when the exception
        // has none.
        current.isFailure -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                t("Couldn't read: ${current.exceptionOrNull()?.message}", "读取失败：${current.exceptionOrNull()?.message}"),
                color = Palette.removed,
                fontSize = TypeScale.body,
            )
        }
        else -> content(current.getOrThrow())
    }
}

/** Muted text centred in the given area. */
@Composable
fun Message(text: String, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(text, color = Palette.muted, fontSize = TypeScale.body)
    }
}

/**
 * A line list that scrolls horizontally as one with its rows. The known char width sizes the block to the longest line so it overflows,
 * and measuring the real width first sets a floor so it always fills the pane. The vertical scrollbar pins to the pane, not the widened block.
 */
@Composable
fun CodeList(
    longestLine: Int,
    gutter: Dp,
    modifier: Modifier,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    // The block width is the larger of the pane width and gutter + 7.2.dp per char + 24.dp.
    // Example: gutter 102.dp and an 80-char line give 702.dp. In a 900.dp pane the block is 900.dp
    // wide; in a 500.dp pane it stays 702.dp and scrolls.
    BoxWithConstraints(modifier) {
        // maxWidth is the floor so the block always reaches the pane edge even when the lines are short.
        val width = max(maxWidth, gutter + CharWidth * longestLine + 24.dp)
        // The horizontal scroll wraps the whole LazyColumn, so line numbers and code shift
        // together instead of each row scrolling alone.
        Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                Modifier.width(width).fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(vertical = 4.dp),
                content = content,
            )
        }
        // The scrollbar sits outside the scrolled box, so it stays at the pane's right edge, not
        // the far end of the widened block.
        VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

// Advance width of one monospace character.
private val CharWidth = 7.2.dp

/** Width of each line-number gutter. */
private val NumberColumn = 44.dp

/** One right-aligned line number (blank when absent). Not selectable. */
@Composable
fun LineNumber(no: Int?) {
    // Inside a SelectionContainer, this keeps line numbers out of copied text.
    DisableSelection {
        // A null number gives an empty string, but the fixed NumberColumn width keeps the code
        // column aligned.
        Text(
            if (no == null) "" else no.toString(),
            Modifier.width(NumberColumn).padding(end = 8.dp),
            color = Palette.faint, fontSize = TypeScale.small, fontFamily = codeFont,
            textAlign = TextAlign.End, lineHeight = 18.sp, softWrap = false,
        )
    }
}

/** Monospaced, non-wrapping single-line text, colored by [color]. */
@Composable
fun CodeText(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        if (text.isEmpty()) " " else text, modifier, color = color,
        fontSize = TypeScale.small, fontFamily = codeFont, lineHeight = 18.sp,
        softWrap = false, maxLines = 1,
    )
}

/** Foreground color and (faint) background tint for a diff line. */
private fun DiffLine.colors(): Pair<Color, Color> = when (kind) {
    // Added, removed and hunk lines get a background tint of their own colour at about 10% alpha;
    // headers and other lines are muted on a transparent background.
    DiffLineKind.ADDED -> Palette.added to Palette.added.copy(alpha = 0.11f)
    DiffLineKind.REMOVED -> Palette.removed to Palette.removed.copy(alpha = 0.10f)
    DiffLineKind.HUNK -> Palette.link to Palette.link.copy(alpha = 0.10f)
    else -> Palette.muted to Color.Transparent
}

/** The line's content without its `+`/`-`/` ` marker (hunk headers kept whole). */
private val DiffLine.code: String
    get() = if (kind == DiffLineKind.HUNK) text else text.drop(1)

/** Loads the diff text and sources through [Loaded], then renders them. */
@Composable
private fun DiffContent(repo: GitRepo, file: FileChange, mode: DiffMode, modifier: Modifier) {
    // Keyed on file, so switching between unified and split does not reload. The diff text and the
    // old/new sources are both read on the IO thread within the one load.
    Loaded(file, modifier, { SourceDiff(parseDiffLines(repo.diffText(file)), diffSources(repo, file)) }) { diff ->
        DiffBody(diff.lines, mode, modifier, sources = diff.sources)
    }
}

/** Shows a diff with its syntax highlighting (computed in the background when sources are supplied), Git LFS pointer notes and mode change notice. */
@Composable
fun DiffBody(
    lines: List<DiffLine>,
    mode: DiffMode,
    modifier: Modifier,
    selection: DiffSelection? = null,
    sources: DiffSources? = null,
) {
    // Keyed on sources, so new sources clear the old highlighting, and the diff draws in plain
    // diff colours until the new result arrives.
    var syntax by remember(sources) { mutableStateOf<DiffSyntax?>(null) }
    LaunchedEffect(sources) {
        // Callers that pass only lines get no highlighting, and syntax stays null.
        val source = sources ?: return@LaunchedEffect
        // The highlighting work runs on the Default dispatcher, and runInterruptible lets
        // cancelling the effect interrupt it.
        syntax = runInterruptible(Dispatchers.Default) {
            diffSyntaxCache.highlight(source)
        }
    }
    // File header lines are dropped. If nothing remains, the whole area shows a message built from
    // the full line list, headers included.
    val body = remember(lines) { lines.filterNot { it.kind == DiffLineKind.HEADER } }
    if (body.isEmpty()) {
        Message(remember(lines) { emptyDiffMessage(lines) }, modifier)
        return
    }

    val modeChange = remember(lines) { modeChange(lines) }
    // Each side's text that parses as an LFS pointer is listed, and distinct collapses identical
    // pointers. Two different pointers read "<oid> · <size> → <oid> · <size>", each oid cut to 12
    // characters.
    val lfs = remember(sources) { listOfNotNull(sources?.old, sources?.new).mapNotNull { parseLfsPointer(it.text.toByteArray(Charsets.UTF_8)) }.distinct() }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (lfs.isNotEmpty()) {
            Text(
                t("Git LFS pointer · ", "Git LFS 指针 · ") + lfs.joinToString(" → ") { "${it.oid.take(12)} · ${formatSize(it.size)}" } + t(" · Object content is not loaded", " · 未加载对象内容"),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            HorizontalDivider()
        }
        if (modeChange != null) {
            Text(
                modeChange.text,
                modifier = Modifier.fillMaxWidth().background(Palette.modified.copy(alpha = 0.08f))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                color = Palette.modified,
                fontSize = TypeScale.small,
                fontFamily = codeFont,
            )
            HorizontalDivider()
        }
        val contentModifier = Modifier.fillMaxWidth().weight(1f)
        // The unified view gets the header-free body, while the split view gets the unfiltered
        // lines for its own row building.
        if (mode == DiffMode.Unified) {
            UnifiedDiff(body, contentModifier, selection, syntax)
        } else {
            SplitDiff(lines, contentModifier, selection, syntax)
        }
    }
}

// Unified diff view: the diff lines go into a selectable code list that is
// sized to the longest line, with old and new line numbers in front.
@Composable
fun UnifiedDiff(
  lines: List<DiffLine>,
  modifier: Modifier,
  selection: DiffSelection? = null,
  syntax: DiffSyntax? = null,
) {
  // maxOf needs a non-empty list, and DiffBody calls this only after checking that the body is not
  // empty. The length counts the marker character too.
  val longest = remember(lines) { lines.maxOf { it.text.length } }
  SelectionContainer(modifier) {
    // Two number columns plus the 14.dp sign column: 44 * 2 + 14 = 102.dp.
    CodeList(
      longestLine = longest,
      gutter = NumberColumn * 2 + 14.dp,
      modifier = Modifier.fillMaxSize(),
    ) {
      items(lines.size, contentType = UnifiedDiffContentTypeLookup(NullContentType, lines)) { index ->
        val line = lines[index]
        val (fg, bg) = line.colors()
        // With no selection, nothing is selected and clicks stay off; a selected line's accent
        // background replaces its diff tint.
        val selected = selection?.selected?.invoke(line) == true
        // As in the split view, only hunk, added and removed lines toggle.
        val clickEnabled = selection != null &&
          line.kind in setOf(DiffLineKind.HUNK, DiffLineKind.ADDED, DiffLineKind.REMOVED)
        Row(
          Modifier.fillMaxWidth()
            .background(if (selected) Palette.accent.copy(alpha = 0.25f) else bg)
            .clickable(enabled = clickEnabled, onClick = UnifiedDiffToggle(selection, line)),
        ) {
          // Both number columns are always present, and a missing number leaves its column blank
          // so the code stays aligned.
          LineNumber(line.oldNo)
          LineNumber(line.newNo)
          // The sign is the first character of the raw text, and hunk headers get none because
          // their text is shown whole.
          UnifiedDiffSign(if (line.kind == DiffLineKind.HUNK) "" else line.text.take(1), fg)()
          // One unwrapped line per row, so the longest text sets the width. A removed line is
          // coloured from the old side, every other line from the new side.
          DiffCodeText(line.code, fg, syntax?.line(line, line.kind == DiffLineKind.REMOVED))
        }
      }
    }
  }
}

/**
 * A diff in a two-column (side-by-side) layout, shown as a selectable [LazyColumn] with a
 * vertical scrollbar. The rows are built from [lines] once per list of lines.
 */
@Composable
fun SplitDiff(
    lines: List<DiffLine>,
    modifier: Modifier,
    selection: DiffSelection? = null,
    syntax: DiffSyntax? = null,
) {
    // The side-by-side rows are rebuilt only when the list of lines changes, not on every
    // recomposition.
    val rows = remember(lines) { lines.toSplitRows() }
    val listState = rememberLazyListState()
    // The column side shared by all rows; null until a row sets it.
    val side = remember { mutableStateOf<Boolean?>(null) }
    SelectionContainer(modifier) {
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                items(rows.size) { index -> SplitDiffRowContent(rows, selection, syntax, side)(this, index) }
            }
            // Unlike CodeList, this view has no horizontal scroll; each cell clips its own code
            // instead.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(listState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

// One half (old or new side) of a split diff row. A [selection] makes hunk, added and removed
// lines clickable to toggle them; [selectable] = false disables text selection on the code.
@Composable
internal fun SplitCell(
    line: DiffLine?,
    left: Boolean,
    modifier: Modifier,
    selection: DiffSelection? = null,
    syntax: DiffSyntax? = null,
    selectable: Boolean = true,
) {
    // An absent line still takes its share of the row through the given modifier, so the other
    // half keeps its position.
    if (line == null) {
        Spacer(modifier)
        return
    }
    val (fg, bg) = line.colors()
    val selected = selection?.selected?.invoke(line) == true
    // Only hunk, added and removed lines respond to clicks, and only when a selection is supplied;
    // a click passes the line to selection.toggle.
    val clickEnabled = selection != null &&
        line.kind in setOf(DiffLineKind.HUNK, DiffLineKind.ADDED, DiffLineKind.REMOVED)
    Row(
        modifier
            .background(if (selected) Palette.accent.copy(alpha = 0.25f) else bg)
            .clickable(enabled = clickEnabled) { selection?.toggle?.invoke(line) },
        verticalAlignment = Alignment.Top,
    ) {
        // The left cell shows the old line number and the right cell the new one, and syntax
        // colours are taken from the same side.
        LineNumber(if (left) line.oldNo else line.newNo)
        if (selectable) {
            // clipToBounds keeps a long line from painting over the neighbouring cell, since the
            // text does not wrap.
            DiffCodeText(
                line.code,
                fg,
                syntax?.line(line, left),
                Modifier.clipToBounds(),
            )
        } else {
            // Same code text, with text selection disabled.
            DisableSelection {
                DiffCodeText(line.code, fg, syntax?.line(line, left), Modifier.clipToBounds())
            }
        }
    }
}

@Composable
private fun HistoryContent(
    repo: GitRepo,
    commit: CommitInfo,
    file: FileChange,
    onOpenCommit: (String) -> Unit,
    onShowFileHistory: (String) -> Unit,
    modifier: Modifier,
) {
    // The load is keyed on file and commit id together, and the load lambda is remembered so it is
    // not rebuilt on every recomposition.
    Loaded(
        file to commit.id,
        modifier,
        remember(repo, commit, file) { { repo.fileHistory(commit.id, file.path) } }
    ) { history: List<CommitInfo> ->
        if (history.isEmpty()) {
            // An empty history shows a message instead of a list with only the graph link.
            Message(
                t(
                    "No history for this file in this commit",
                    "这个提交里没有这个文件的历史"
                ), modifier
            )
        } else {
            val listState = rememberLazyListState()
            val now = rememberNowSeconds()
            // The remembered wrapper gives rows the same callback instance across recompositions
            // for as long as onOpenCommit does not change.
            val openEntry = remember(onOpenCommit) { { entry: CommitInfo -> onOpenCommit(entry.id) } }
            Box(modifier, contentAlignment = Alignment.TopStart) {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // A fixed string key keeps this item apart from the commit-id keys of the rows
                    // below.
                    item(key = "show-in-graph") {
                        showInGraphItem(
                            onShowFileHistory = onShowFileHistory,
                            file = file
                        )
                    }
                    // Rows are keyed by commit id, so each id may appear only once in history,
                    // because LazyColumn rejects duplicate keys.
                    items(
                        history.size,
                        key = { index -> history[index].id }
                    ) { index ->
                        with(CommitRowItem(history, commit, openEntry, now)) { invoke(index) }
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}

/** The row above a file's history that filters the commit graph to this file. */
@Composable
private fun showInGraphItem(onShowFileHistory: (String) -> Unit, file: FileChange) {
    // Clicking passes the file's path, not its display path, to onShowFileHistory.
    Text(
        t("Show this file's history in the graph →", "在提交图中查看此文件的历史 →"),
        color = Palette.link,
        fontSize = TypeScale.small,
        modifier = Modifier.fillMaxWidth().clickable { onShowFileHistory(file.path) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
    HorizontalDivider()
}

/**
 * Draws one diff line as monospaced text, coloured by syntax tokens when the highlighted line
 * matches, and otherwise in the diff colour.
 */
@Composable
private fun DiffCodeText(
    code: String,
    color: Color,
    syntax: SyntaxLine?,
    modifier: Modifier = Modifier
) {
    // A trailing carriage return from CRLF files is dropped, so it is neither drawn nor allowed to
    // break the match with the highlighted text.
    val clean = code.removeSuffix("\r")
    // The line is followed by an explicit '\n'; syntax colours apply only
    // when the highlighted line matches the shown text.
    val annotated = buildAnnotatedString {
        append(clean)
        // The newline comes after the code, so token offsets, which index into the clean text,
        // still land on the right characters.
        append('\n')
        // Tokens are applied only when the highlighted text equals the shown text exactly;
        // otherwise their offsets could point at the wrong characters.
        if (syntax != null && syntax.text == clean) {
            syntax.tokens.forEach { token ->
                val tokenColor = when (token.kind) {
                    // Token kinds reuse palette colours: keywords use the copied colour, strings
                    // the added colour, comments faint and numbers modified.
                    SyntaxKind.KEYWORD -> Palette.copied
                    SyntaxKind.STRING -> Palette.added
                    SyntaxKind.COMMENT -> Palette.faint
                    SyntaxKind.NUMBER -> Palette.modified
                }
                addStyle(SpanStyle(color = tokenColor), token.start, token.end)
            }
        }
    }
    // With highlighting applied, untokenized text is drawn in ink instead of green or red, while
    // the row background still shows the diff kind.
    val paintedColor = when {
        syntax != null && syntax.text == clean -> Palette.ink
        else -> color
    }
    // Single-line, no-wrap mono text with an 18.sp line height.
    Text(
        text = annotated,
        modifier = modifier,
        color = paintedColor,
        fontSize = TypeScale.small,
        fontFamily = codeFont,
        lineHeight = 18.sp,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * The file pane's tabs. CommitDetail keeps the current one without a key, so it persists across
 * commits.
 */
private enum class FileTab {
    Diff,
    History,
    Blame
}
