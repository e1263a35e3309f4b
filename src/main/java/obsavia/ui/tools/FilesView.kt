/*
 * Shows a repository's working tree as a sortable table. Directories load only when they are
 * expanded, each entry carries its worktree status, and the view offers keyboard navigation and a
 * right-click action menu. FilesView keeps its state in remembered MutableStates: the status read
 * through git, listings for expanded folders, and a full walk used in filter mode. Three effects
 * form a chain, so a new status rereads the listings and the walk, and the rows built from them
 * feed the lazy list. The helpers below take those MutableStates directly, so menu and keyboard
 * actions change the same expanded and selected values the view reads. Ignore actions run through
 * onRun and then bump the revision, which starts the chain again from the status read.
 */
package obsavia.ui.tools

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.logic.CheckState
import obsavia.logic.DirListing
import obsavia.logic.DirRow
import obsavia.logic.TreeScan
import obsavia.logic.TreeStatus
import obsavia.logic.ancestorsOf
import obsavia.logic.directoriesToRead
import obsavia.logic.filterTree
import obsavia.logic.flattenDirTree
import obsavia.logic.listDirectory
import obsavia.logic.scanWorkTree
import obsavia.ui.ActionDialog
import obsavia.ui.CheckBox
import obsavia.ui.DialogSpec
import obsavia.ui.GitMenuPopup
import obsavia.ui.IconButton
import obsavia.ui.Palette
import obsavia.ui.SearchField
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.t
import obsavia.ui.history.Message
import obsavia.ui.history.rememberNowSeconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import obsavia.logic.FileSort
import obsavia.logic.SortColumn
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import obsavia.ui.Icon
import obsavia.ui.Icons
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import obsavia.logic.formatSize
import obsavia.ui.Dot
import obsavia.ui.history.RelativeTime
import obsavia.ui.onRightClick
import obsavia.ui.rowHighlight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import obsavia.logic.FileEntry
import obsavia.logic.FileMark
import obsavia.platform.runSystem
import obsavia.ui.MenuEntry
import obsavia.ui.isMac
import java.awt.Desktop
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import obsavia.git.ResetMode
import obsavia.logic.IgnoreTarget
import obsavia.logic.ignoreRule
import obsavia.ui.DialogOption
import obsavia.ui.MenuItem
import obsavia.ui.MenuSeparator

/**
 * Browse the repository's files as a lazy directory tree that loads level by level, with the
 * worktree status rolled up into it. Right-click for file actions.
 *
 * Filtering walks the whole tree, which for very large repositories is slow and may be cut
 * short — both stated in the UI.
 */
@Composable
fun FilesView(
    cli: GitCli,
    root: File,
    reloadKey: Any,
    onShowChanges: (String) -> Unit,
    onShowHistory: (String) -> Unit,
    onFailure: (String, String) -> Unit,
    modifier: Modifier,
    onRun: (
        title: String,
        doneMsg: String,
        op: (GitCli) -> GitResult,
        onResult: (Boolean) -> Unit,
    ) -> Unit,
    onSuccess: (String) -> Unit,
    busy: Boolean = false,
    start: String = "",
    filter: String = "",
) {
    // Coroutines started here belong to this composition, so they are cancelled when the view
    // leaves it. This scope runs scroll animations, file opening and menu actions.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Whether ignored files are listed; persisted in the settings.
    var showIgnored by remember { mutableStateOf(Settings.showIgnoredFiles) }
    // The sort is read from Settings rather than remembered. Clicking a header writes a new
    // FileSort back through Settings.updateFileSort.
    val sort = Settings.fileSort
    // A start path opens with its ancestors expanded and itself selected.
    val expandedState = remember(root) {
        mutableStateOf(if (start.isEmpty()) emptySet() else (ancestorsOf(start) + start).toSet())
    }
    var expanded by expandedState
    // An empty start maps to null, meaning no selection.
    val selectedState = remember(root) { mutableStateOf<String?>(start.ifEmpty { null }) }
    var selected by selectedState
    var query by remember(root) { mutableStateOf(filter) }

    /** Worktree status the listings are rolled up against. */
    val statusState = remember(root) { mutableStateOf<TreeStatus?>(null) }
    var status by statusState
    /** Listings of the expanded directories, keyed by path. */
    var listings by remember(root) { mutableStateOf<Map<String, DirListing>>(emptyMap()) }
    // The status the current listings were read against. When it differs from status, the listing
    // effect rereads every wanted directory instead of only the new ones.
    var listedWith by remember(root) { mutableStateOf<TreeStatus?>(null) }
    // Filter-mode full walk.
    var scan by remember(root) { mutableStateOf<TreeScan?>(null) }
    // The status the current scan was made against. The scan effect compares it with status, so
    // the walk runs once per status.
    var scannedWith by remember(root) { mutableStateOf<TreeStatus?>(null) }
    // Bumping this restarts the status effect, which then forces a full relisting. The refresh
    // button and finished ignore runs both bump it.
    val revisionState = remember { mutableStateOf(0) }
    var revision by revisionState
    var menu by remember { mutableStateOf<List<MenuEntry>?>(null) }
    val dialogState = remember { mutableStateOf<DialogSpec?>(null) }
    var dialog by dialogState

    // A query of only spaces counts as no filter, so the tree view stays.
    val filtering = query.isNotBlank()
    val listFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Re-read the status whenever the reload key changes or the refresh button is pressed.
    LaunchedEffect(cli, reloadKey, revision) {
        // A failing `git status` is reported rather than thrown out of the effect.
        status = try {
            // The git call runs on the IO dispatcher. Its result is wrapped in TreeStatus before
            // the new status is assigned and the listing and scan effects react to it.
            withContext(Dispatchers.IO) { TreeStatus(cli.treeStatus()) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect stops normally when cli, reloadKey or
            // revision change mid-read. Without this, the generic catch below would report it as a
            // failure.
            throw e
        } catch (e: Exception) {
            onFailure(t("Couldn't read the status", "无法读取状态"), e.message ?: e.toString())
            // On failure the previous status stays in place, so the listings already shown remain.
            return@LaunchedEffect
        }
    }
    // Expanded directories load level by level. A new status rereads every displayed directory;
    // otherwise only the ones not listed yet are read.
    LaunchedEffect(status, expanded) {
        // Nothing is listed until the first status arrives.
        val st = status ?: return@LaunchedEffect
        // Compared by !=, so whether two status reads count as equal depends on TreeStatus's
        // equals.
        val fullReload = listedWith != st
        val wanted = directoriesToRead(expanded)
        // Example: with "src" already listed and "docs" newly expanded under the same status, only
        // "docs" is read.
        val toRead = if (fullReload) wanted else wanted.filter { !listings.containsKey(it) }
        if (toRead.isEmpty()) return@LaunchedEffect
        val read = withContext(Dispatchers.IO) { readDirs(toRead, root, st) }
        // If status or expanded changed during the read, the effect has been cancelled and this
        // throws. Stale results are then never written.
        ensureActive()
        // Directories that vanished from disk are dropped from the listings and the expanded set.
        val gone = read.filter { (dir, listing) ->
            dir.isNotEmpty() && (listing == null || !File(root, dir).isDirectory && listing.entries.isEmpty())
        }.keys
        val fresh = read.filterValues { it != null }.mapValues { it.value!! }
        // A full reload replaces the map, which also drops listings of directories no longer
        // expanded. An incremental read merges into the existing map. Either way, vanished
        // directories are removed.
        listings = (if (fullReload) fresh else listings + fresh) - gone
        listedWith = st
        if (gone.isNotEmpty()) {
            // Removing vanished paths changes expanded, which restarts this effect. The next run
            // finds nothing left to read and returns early.
            expanded = expanded - gone
        }
    }
    // Filter mode walks the whole tree once per status, and only while a filter is typed.
    LaunchedEffect(status, filtering) {
        val st = status ?: return@LaunchedEffect
        // The walk only starts once a filter is typed. Clearing and retyping the filter under the
        // same status reuses the earlier scan.
        if (filtering && scannedWith != st) {
            val result = withContext(Dispatchers.IO) { scanWorkTree(root, st) }
            ensureActive()
            // The scan is kept after the filter is cleared, so rows stay ready for the next query
            // until the status changes.
            scan = result
            scannedWith = st
        }
    }

    // Status is not a key because a new status reaches the rows through listings or scan. The
    // query is a key, so each keystroke refilters the existing scan without walking the disk
    // again.
    val rows = remember(listings, expanded, showIgnored, scan, query, sort) {
        if (filtering) {
            scan?.let { filterTree(it, query, showIgnored, sort) } ?: emptyList()
        } else {
            flattenDirTree(listings, expanded, showIgnored, sort)
        }
    }
    // Only entry rows take part in keyboard navigation. Loading and note rows are skipped.
    val items = remember(rows) { rows.filterIsInstance<DirRow.Item>() }

    // Up/Down (K/J) move the selection, Left/Right fold folders, Enter opens the selected entry.
    fun onKey(event: KeyEvent): Boolean {
        // Modified keys pass through unhandled so the app's shortcuts still work.
        if (event.type != KeyEventType.KeyDown || event.isMetaPressed || event.isCtrlPressed ||
            event.isAltPressed || items.isEmpty()
        ) return false
        // The index is -1 when nothing is selected or the selected path is not among the current
        // rows.
        val index = items.indexOfFirst { it.entry.path == selected }
        val current = items.getOrNull(index)
        when (event.key) {
            Key.DirectionUp, Key.DirectionDown, Key.K, Key.J -> {
                val step = if (event.key == Key.DirectionUp || event.key == Key.K) -1 else 1
                // Clamped to the list. From -1, both Down (0) and Up (-2, clamped to 0) pick the
                // first item. Up on item 0 stays at 0.
                val next = items[(index + step).coerceIn(0, items.lastIndex)]
                selected = next.entry.path
                // The scroll target is the index in rows, which also counts notes and loading
                // rows. It therefore differs from the index in items.
                val position = rows.indexOf(next)
                if (position >= 0) scope.launch { listState.animateScrollToItem(position) }
            }

            Key.DirectionRight -> {
                // Filter mode shows a fixed tree from the scan, so folding is not offered there.
                // The event is left unhandled.
                if (current == null || !current.entry.isDir || filtering) return false
                // On an already expanded folder, Right steps to the row below it.
                if (current.entry.path in expanded) items.getOrNull(index + 1)?.let { selected = it.entry.path }
                else expanded = expanded + current.entry.path
            }

            Key.DirectionLeft -> {
                if (current == null) return false
                // Left on an expanded folder collapses it. On a file or a collapsed folder, it
                // moves the selection to the parent.
                if (current.entry.isDir && !filtering && current.entry.path in expanded) {
                    expanded = expanded - current.entry.path
                } else {
                    // Example: "a/b/c.kt" has parent "a/b". A top-level "c.kt" has parent "",
                    // which means there is nowhere to go, so the key is not consumed.
                    val parent = current.entry.path.substringBeforeLast('/', "")
                    if (parent.isEmpty()) return false
                    selected = parent
                }
            }

            Key.Enter -> {
                if (current == null) return false
                if (current.entry.isDir) {
                    if (filtering) return false
                    // Enter toggles a folder directly rather than through toggle(). Unlike
                    // toggle(), it does not move a selection left inside the collapsed folder.
                    expanded = if (current.entry.path in expanded) expanded - current.entry.path else expanded + current.entry.path
                } else {
                    // Opening a file runs off the UI thread. Any failure is reported later through
                    // onFailure.
                    openEntry(onFailure, filtering, expandedState, selectedState, scope, root, current.entry)
                }
            }

            else -> return false
        }
        // Returning true consumes the key so it does not reach other handlers.
        return true
    }

    // One list row: a loading placeholder shown after a beat, a note, or an entry.
    @Composable
    fun RowItem(row: DirRow, now: Long) = when (row) {
        is DirRow.Loading -> AfterDelay { RowNote(t("Loading…", "正在加载…"), row.depth) }
        is DirRow.Note -> RowNote(row.text, row.depth)
        is DirRow.Item -> TreeTableRow(
            row, now, row.entry.path == selected,
            onClick = { selected = row.entry.path; listFocus.requestFocus() },
            onToggle = { toggle(filtering, expandedState, selectedState, row.entry) },
            onOpen = { openEntry(onFailure, filtering, expandedState, selectedState, scope, root, row.entry) },
            onMenu = {
                selected = row.entry.path
                menu = filesViewEntryMenu(
                    root, filtering, busy, expandedState, onFailure, selectedState, scope, clipboard, onSuccess,
                    statusState, onShowChanges, onShowHistory, onRun, revisionState, cli, dialogState, row.entry,
                )
            },
        )
    }

    // The column holds, in order: the toolbar, the sortable header, the list, and a footer showing
    // the selected path and key hints.
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The trailing lambda runs when the field is cleared. It empties the query and returns
            // focus to the list so the arrow keys work again.
            SearchField(
                query, { query = it },
                placeholder = t("Filter by name", "按名称筛选，匹配的路径自动展开"),
                width = 300.dp,
            ) {
                query = ""
                listFocus.requestFocus()
            }
            // Remembered without keys. It writes through the delegated state, so each click flips
            // the current value and persists it.
            val toggleIgnored: () -> Unit = remember {
                {
                    showIgnored = !showIgnored
                    Settings.updateShowIgnoredFiles(showIgnored)
                }
            }
            Row(
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = toggleIgnored),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The two-state checkbox uses ALL for on and NONE for off.
                CheckBox(if (showIgnored) CheckState.ALL else CheckState.NONE)
                Text(
                    t("Show ignored", "显示被忽略的"), color = Palette.muted,
                    fontSize = TypeScale.small,
                )
            }
            Spacer(Modifier.weight(1f))
            // In filter mode the summary counts matches and notes a cut-short walk. Otherwise it
            // shows the number of changed files, or nothing when there are none or no status has
            // been read yet.
            val summary = when {
                // "No matches" must not be claimed while the walk is still running.
                filtering && scan == null -> t("Searching…", "正在搜索…")
                filtering -> {
                    // Only rows that carry a hit range count as matches. Other rows shown in the
                    // filtered tree are not counted.
                    val hits = items.count { it.hit != null }
                    t(countOf(hits, "match", "matches"), "$hits 个匹配") +
                        if (scan?.truncated == true) t(" (incomplete: too many files)", "（不完整：文件太多）") else ""
                }

                else ->
                    status?.changeCount?.takeIf { it > 0 }
                        ?.let { t(countOf(it, "changed file"), "$it 个文件有改动") }
                        ?: ""
            }
            Text(summary, color = Palette.muted, fontSize = TypeScale.caption, maxLines = 1)
            Text(
                t("Collapse all", "全部折叠"),
                color = Palette.muted, fontSize = TypeScale.small,
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).hoverRow()
                    .clickable(enabled = !filtering && expanded.isNotEmpty()) {
                        expanded = emptySet()
                        // Keeps the caret visible after everything folds. Example: "src/main/A.kt"
                        // becomes "src", and a top-level path stays as it is.
                        selected = selected?.substringBefore('/')
                    }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            )
            IconButton(Icons.Refresh) {
                // The new status read then forces a full relisting, and in filter mode a fresh
                // walk.
                revision++
            }
        }
        HorizontalDivider()
        // sort.clicked(column) returns the FileSort to store, for example a new column or a
        // flipped direction.
        TableHeader(sort) { column -> Settings.updateFileSort(sort.clicked(column)) }
        HorizontalDivider()
        // One shared clock for all rows, so relative times are computed against the same now.
        val now = rememberNowSeconds()

        // Ordered so the FocusRequester targets this box's focusable. Keys reach onKey only while
        // the list holds focus, which row clicks and the search field's clear action both request.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .focusRequester(listFocus)
                .onKeyEvent(::onKey)
                .focusable(),
        ) {
            when {
                // Wait a beat before showing the loading state so a quick walk does not flash it.
                filtering && scan == null -> AfterDelay { Message(t("Searching…", "正在搜索…"), Modifier.fillMaxSize()) }
                filtering && rows.isEmpty() ->
                    Message(
                        t("No file names contain “${query.trim()}”", "没有名称包含“${query.trim()}”的文件") +
                            if (!showIgnored) t(" (ignored files are hidden)", "（被忽略的文件已隐藏）") else "",
                        Modifier.fillMaxSize(),
                    )

                // The root listing, keyed by "", is the first one read. Until it exists, there is
                // nothing to draw.
                !filtering && listings[""] == null -> AfterDelay { Message(t("Loading…", "正在加载…"), Modifier.fillMaxSize()) }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(end = 10.dp),
                        state = listState,
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 4.dp),
                    ) {
                        // Each row's key keeps the lazy list's item identity stable as folders
                        // expand and collapse.
                        items(rows.size, ItemsKeyAt({ (it as DirRow).key }, rows), ItemsContentTypeAt(ItemsNullContentType, rows)) {
                            RowItem(rows[it], now)
                        }
                    }
                    // Aligned to the box's end edge. The 10dp end padding on the list keeps rows
                    // clear of it.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(listState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
            }
        }

        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().height(26.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The selected path, cut with an ellipsis so the key hints stay visible.
            val sel = selected ?: ""
            Text(
                sel,
                color = Palette.faint,
                fontSize = TypeScale.caption,
                fontFamily = codeFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Text(
                t(
                    "↑↓ move · ←→ collapse/expand · Enter open · right-click for more",
                    "上下键移动 · 左右键收起／展开 · 回车打开 · 右键更多",
                ),
                color = Palette.faint,
                fontSize = TypeScale.caption,
                maxLines = 1,
            )
        }
    }

    // Closing the popup clears menu. A new right-click builds a fresh list.
    menu?.let { m ->
        GitMenuPopup(m, { menu = null })
    }
    // Finishing or dismissing the dialog clears dialogState, which hides it.
    dialog?.let { spec ->
        ActionDialog(spec) { dialog = null }
    }
}

/** Lists each directory against [status]; a directory that can't be read maps to null. */
private fun readDirs(dirs: List<String>, root: File, status: TreeStatus): Map<String, DirListing?> =
    dirs.associateWith { runCatching { listDirectory(root, it, status) }.getOrNull() }

/** Widths of the table's status, size and time columns. */
private val StatusColumn = 110.dp
private val SizeColumn = 84.dp
private val TimeColumn = 110.dp

/** Delay before a loading state is shown. */
private const val LOADING_DELAY_MS = 200L

/**
 * The timer starts when this call enters composition. If the caller stops showing it within
 * LOADING_DELAY_MS, the content never appears, and each new entry into composition starts the
 * timer again.
 */
@Composable
fun AfterDelay(content: @Composable () -> Unit) {
    var show by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(LOADING_DELAY_MS)
        show = true
    }
    if (show) {
        content()
    }
}

/**
 * Indented like entry rows, at 14dp plus 18dp per depth level, with a further 38dp. Example: depth
 * 2 gives 14 + 36 + 38 = 88dp.
 */
@Composable
fun RowNote(text: String, depth: Int) {
    Text(
        text = text,
        modifier = Modifier
            .height(26.dp)
            .padding(start = 14.dp + 18.dp * depth + 38.dp)
            .wrapContentHeight(),
        color = Palette.faint,
        fontSize = TypeScale.small,
    )
}

/**
 * Draws an open, right-pointing stroke. Rotating it 90° clockwise makes it point down for an
 * expanded folder.
 */
@Composable
private fun Chevron(expanded: Boolean) {
    val tint = Palette.muted
    Canvas(
        Modifier
            .size(10.dp)
            .rotate(if (expanded) 90f else 0f),
    ) {
        // Points are fractions of the canvas, so the shape follows the 10dp size.
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.30f, h * 0.15f)
            lineTo(w * 0.72f, h * 0.50f)
            lineTo(w * 0.30f, h * 0.85f)
        }
        // The stroke width is given in pixels. Round caps and joins soften the two line ends and
        // the tip.
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = 1.6f,
                cap = StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            ),
        )
    }
}

// Header row of the file table: sortable Name, Size and Modified cells and a fixed-width Status cell.
@Composable
private fun TableHeader(sort: FileSort, onSort: (SortColumn) -> Unit) {
    // The padding and column widths match TreeTableRow: 14dp on each side, a weighted name, then
    // StatusColumn, SizeColumn and TimeColumn. This keeps headers above their cells.
    Row(
        Modifier.fillMaxWidth()
            .height(24.dp)
            .padding(start = 14.dp, end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The offset moves the label by SortHeader's 4dp horizontal padding, so its text lines
            // up with the names below. The right-aligned headers shift the other way.
            SortHeader(t("Name", "\u540d\u79f0"), SortColumn.NAME, sort, onSort, Modifier.offset(x = (-4).dp))
        }
        HeaderCell(t("Status", "\u72b6\u6001"), StatusColumn)
        Box(Modifier.width(SizeColumn), contentAlignment = Alignment.CenterEnd) {
            SortHeader(t("Size", "\u5927\u5c0f"), SortColumn.SIZE, sort, onSort, Modifier.offset(x = 4.dp))
        }
        Box(Modifier.width(TimeColumn), contentAlignment = Alignment.CenterEnd) {
            SortHeader(t("Modified", "\u4fee\u6539\u65f6\u95f4"), SortColumn.MODIFIED, sort, onSort, Modifier.offset(x = 4.dp))
        }
    }
}

// Clickable column header; the active column is highlighted and shows a sort-direction arrow.
@Composable
private fun SortHeader(
    text: String,
    column: SortColumn,
    sort: FileSort,
    onSort: (SortColumn) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the column that is sorted on gets the stronger colour, medium weight and arrow.
    val active = sort.column == column
    Row(
        modifier.clip(RoundedCornerShape(4.dp))
            .hoverRow()
            .clickable { onSort(column) }
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text,
            color = if (active) Palette.muted else Palette.faint,
            fontSize = TypeScale.caption,
            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
        // The arrow points down for descending order and up for ascending.
        if (active) {
            Icon(
                if (sort.descending) Icons.ChevronDown else Icons.ChevronUp,
                Palette.muted,
                size = 10.dp,
                strokeWidth = 3f,
            )
        }
    }
}

/**
 * End-aligned like the status text in each row. It is not clickable, so Status cannot be sorted
 * on.
 */
@Composable
private fun HeaderCell(text: String, width: Dp) =
    Text(
        text,
        modifier = Modifier.width(width),
        color = Palette.faint,
        fontSize = TypeScale.caption,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
    )

/** One row of the tree table — indent + highlighted name + status + size + modified time. */
@Composable
private fun TreeTableRow(
    item: DirRow.Item, now: Long, selected: Boolean,
    onClick: () -> Unit, onToggle: () -> Unit, onOpen: () -> Unit, onMenu: () -> Unit,
) {
    // Ignored entries get the faint tint on both the name and the icon.
    val e = item.entry
    val nameColor = if (e.ignored) Palette.faint else Palette.ink
    // The indent is padding applied after the click modifiers, so the whole row, indent included,
    // responds to clicks. Right-click first runs onMenu, which also selects the row.
    Row(
        Modifier.fillMaxWidth().height(30.dp).hoverRow().rowHighlight(selected)
            .onRightClick(onMenu).combinedClickable(onClick = onClick, onDoubleClick = onOpen)
            .padding(start = 14.dp + (18.dp * item.depth), end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Name column (expands) ────────────────────────────
        Row(
            Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A null expanded means no chevron and no toggle click. The 14dp box is still drawn,
            // so names line up between files and folders.
            Box(
                Modifier.size(14.dp).then(if (item.expanded != null)
                    Modifier.clickable(onClick = onToggle) else Modifier),
                contentAlignment = Alignment.Center,
            ) { item.expanded?.let { Chevron(it) } }
            Icon(
                if (e.isDir) Icons.Folder
                else Icons.File,
                if (e.ignored) Palette.faint else Palette.muted, size = 15.dp,
            )
            // Name with the matched segment (item.hit) highlighted.
            val hit = item.hit
            val name = e.name
            // Remembered on name and hit, so the styled string is rebuilt only when either
            // changes.
            val annotated = remember(name, hit) {
                buildAnnotatedString {
                    // The hit range is inclusive. Example: name "FilesView.kt" with hit 5..8 gives
                    // "Files", then "View" in semibold on a raised background, then ".kt".
                    if (hit == null) append(name) else {
                        append(name.substring(0, hit.first))
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold,
                            background = Palette.raised)) { append(name.substring(hit.first, hit.last + 1)) }
                        append(name.substring(hit.last + 1))
                    }
                }
            }
            // Missing entries, which are no longer on disk, are struck through.
            Text(
                annotated, modifier = Modifier.weight(1f), color = nameColor,
                fontSize = TypeScale.body,
                fontWeight = if (e.isDir) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                textDecoration = if (e.missing) TextDecoration.LineThrough else null,
            )
            // The dot marks a folder with changes inside it. It is not shown for ignored folders.
            if (e.isDir && e.dirty && !e.ignored) Dot(Palette.modified)
        }
        // ── Status column (fixed) ────────────────────────────
        val (status, statusColor) = statusLabel(e)
        Text(
            status, color = statusColor, fontSize = TypeScale.small, maxLines = 1,
            textAlign = TextAlign.End, modifier = Modifier.width(StatusColumn),
        )
        // ── Size column (fixed) ──────────────────────────────
        Text(
            if (e.isDir || e.missing) "" else formatSize(e.size),
            color = Palette.muted, fontSize = TypeScale.small, maxLines = 1,
            textAlign = TextAlign.End, modifier = Modifier.width(SizeColumn),
        )
        // ── Modified column (fixed) ──────────────────────────
        Box(Modifier.width(TimeColumn), contentAlignment = Alignment.CenterEnd) {
            // A zero or negative time shows nothing. The stored value is divided by 1000 before it
            // is compared with now.
            if (e.modified > 0) RelativeTime(e.modified / 1000, now)
        }
    }
}

/**
 * Covers every FileMark, so a new mark will not compile until it gets a label here.
 */
private fun statusLabel(e: FileEntry): Pair<String, Color> = when (e.mark) {
    FileMark.MODIFIED -> t("Modified", "已修改") to Palette.modified
    FileMark.ADDED -> t("Added", "新增") to Palette.added
    FileMark.DELETED -> t("Deleted", "已删除") to Palette.removed
    FileMark.RENAMED -> t("Renamed", "重命名") to Palette.renamed
    FileMark.UNTRACKED -> t("Untracked", "未跟踪") to Palette.link
    FileMark.CONFLICTED -> t("Conflict", "冲突") to Palette.removed
    FileMark.REMOVED -> t("Untracked now", "已移出版本库") to Palette.removed
    // Only the root of an ignored subtree carries the label; everything under it
    // just gets the faint tint.
    FileMark.IGNORED -> (if (e.ignoredRoot) t("Ignored", "已忽略") else "") to Palette.faint
    // Clean entries get an empty label, so the colour paired with it is never seen.
    FileMark.CLEAN -> "" to Palette.modified
}

/**
 * Opens [file] in the platform's default application: `open` on macOS, the AWT
 * handler elsewhere. Failures are thrown to the caller.
 */
@Throws(IOException::class)
internal fun openWithSystem(file: File) {
    // On macOS the open command is run instead of the AWT Desktop handler. Errors from either
    // propagate to the caller.
    if (isMac()) runSystem("open", file.path)
    else Desktop.getDesktop().open(file)
}

// Accessors for the view's remembered state.
private fun readShowIgnored(showIgnored: MutableState<Boolean>): Boolean {
    return showIgnored.value
}

private fun writeShowIgnored(
    showIgnored: MutableState<Boolean>,
    value: Boolean,
) {
    showIgnored.value = value
}

private fun readExpanded(expanded: MutableState<Set<String>>): Set<String> {
    return expanded.value
}

private fun writeExpanded(
    expanded: MutableState<Set<String>>,
    value: Set<String>,
) {
    expanded.value = value
}

private fun readSelected(selected: MutableState<String?>): String? {
    return selected.value
}

private fun writeSelected(
    selected: MutableState<String?>,
    value: String?,
) {
    selected.value = value
}

private fun readQuery(query: MutableState<String>): String {
    return query.value
}

private fun writeQuery(
    query: MutableState<String>,
    value: String,
) {
    query.value = value
}

private fun readStatus(status: MutableState<TreeStatus?>): TreeStatus? {
    return status.value
}

private fun writeStatus(
    status: MutableState<TreeStatus?>,
    value: TreeStatus?,
) {
    status.value = value
}

private fun readListings(listings: MutableState<Map<String, DirListing>>): Map<String, DirListing> {
    return listings.value
}

private fun writeListings(
    listings: MutableState<Map<String, DirListing>>,
    value: Map<String, DirListing>,
) {
    listings.value = value
}

private fun readListedWith(listedWith: MutableState<TreeStatus>): TreeStatus {
    return listedWith.value
}

private fun writeListedWith(
    listedWith: MutableState<TreeStatus>,
    value: TreeStatus,
) {
    listedWith.value = value
}

private fun readScan(scan: MutableState<TreeScan>): TreeScan {
    return scan.value
}

private fun writeScan(
    scan: MutableState<TreeScan>,
    value: TreeScan,
) {
    scan.value = value
}

private fun readScannedWith(scannedWith: MutableState<TreeStatus>): TreeStatus {
    return scannedWith.value
}

private fun writeScannedWith(
    scannedWith: MutableState<TreeStatus>,
    value: TreeStatus,
) {
    scannedWith.value = value
}

private fun readRevision(revision: MutableState<Int>): Int {
    return revision.value
}

private fun writeRevision(
    revision: MutableState<Int>,
    value: Int,
) {
    revision.value = value
}

private fun readMenu(menu: MutableState<List<MenuEntry>>): List<MenuEntry> {
    return menu.value
}

private fun writeMenu(
    menu: MutableState<List<MenuEntry>>,
    value: List<MenuEntry>,
) {
    menu.value = value
}

private fun readDialog(dialog: MutableState<DialogSpec?>): DialogSpec? {
    return dialog.value
}

private fun writeDialog(
    dialog: MutableState<DialogSpec?>,
    value: DialogSpec?,
) {
    dialog.value = value
}

/** Expands or collapses a directory entry; does nothing for files or while filtering. */
internal fun toggle(
    filtering: Boolean,
    expanded: MutableState<Set<String>>,
    selected: MutableState<String?>,
    entry: FileEntry,
) {
    // Files and filter mode are no-ops, which mirrors the Right and Enter keys and the disabled
    // menu item.
    if (!entry.isDir || filtering) return
    val open = entry.path in readExpanded(expanded)
    writeExpanded(expanded, if (open) readExpanded(expanded) - entry.path else readExpanded(expanded) + entry.path)
    // Collapsing the folder the caret is inside would strand it on a hidden
    // row; park it on the folder just closed instead.
    if (open && readSelected(selected)?.startsWith(entry.path + "/") == true) writeSelected(selected, entry.path)
}

private fun select(
    rows: List<DirRow>,
    scope: CoroutineScope,
    selected: MutableState<String?>,
    listState: LazyListState,
    path: String,
) {
    // The selection is written even when the path is not among the rows. Scrolling is skipped in
    // that case.
    writeSelected(selected, path)
    val index = rows.indexOfFirst { it.key == path }
    if (index < 0) return
    // Scroll only when the caret sits at or past the edge of the viewport; a
    // caret well inside it keeps the view still.
    scope.launch {
        val visible = listState.layoutInfo.visibleItemsInfo
        if (visible.isEmpty()) return@launch
        // The first and last visible items may be only partly on screen, so landing on either
        // counts as reaching the edge.
        if (index <= visible.first().index || index >= visible.last().index) {
            // Scrolling to the item before the caret keeps one row of context above it. Index 0 is
            // clamped and stays 0.
            listState.animateScrollToItem((index - 1).coerceAtLeast(0))
        }
    }
}

/**
 * Hands [entry] to the application that handles it, with the disk work off the
 * UI thread, and reports any failure through [onFailure].
 */
private fun systemOpen(scope: CoroutineScope, onFailure: (String, String) -> Unit, root: File, entry: FileEntry) {
    // Launched in the view's scope, so leaving the view cancels a pending open.
    scope.launch {
        // Any throwable is caught and reported, not only IOException.
        val failure = withContext(Dispatchers.IO) {
            // systemOpenError's runCatching also catches CancellationException, which is why it is
            // filtered out below. A null result means the open succeeded, and the elvis returns early.
            systemOpenError(root, entry)
        } ?: return@launch
        // Cancellation is not a failure to report.
        if (failure is CancellationException) return@launch
        // The title names the entry. The detail is the throwable's message, or its string form
        // when it has none.
        onFailure(t("Couldn't open ${entry.name}", "打不开 ${entry.name}"), failure.message ?: failure.toString())
    }
}

/** Acts on a single file entry. Directories expand/collapse; files open with the system app. */
internal fun openEntry(
    onFailure: (String, String) -> Unit,
    filtering: Boolean,
    expanded: MutableState<Set<String>>,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    root: File,
    entry: FileEntry,
) {
    // Folders never reach the system opener. Double-click, Enter and the menu all fold them
    // instead.
    if (entry.isDir) {
        toggle(filtering, expanded, selected, entry)
        return
    }
    // A deleted file can't be opened; say so instead of doing nothing.
    if (entry.missing) {
        // Missing files are reported with a hint instead of handing a nonexistent path to the
        // system opener.
        onFailure(t("${entry.name} was deleted", "${entry.name} 已删除"), t("It's no longer on disk. You can restore it in Changes.", "磁盘上已经没有这个文件，可以在“本地改动”里恢复。"))
        return
    }
    systemOpen(scope, onFailure, root, entry)
}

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
    statusState: MutableState<TreeStatus?>,
    onShowChanges: (path: String) -> Unit,
    onShowHistory: (path: String) -> Unit,
    onRun: (label: String, doneMsg: String, op: (GitCli) -> GitResult, onDone: (Boolean) -> Unit) -> Unit,
    revisionState: MutableState<Int>,
    cli: GitCli,
    dialogState: MutableState<DialogSpec?>,
    entry: FileEntry,
): List<MenuEntry> {
    // The absolute path is used for the Copy path action and for revealing the entry in the file
    // manager.
    val abs = File(root, entry.path)
    val items = mutableListOf<MenuEntry>()
    // Missing entries have nothing on disk, so open and reveal are left out. The menu then starts
    // with the copy items.
    if (!entry.missing) {
        items.add(MenuItem(
            label = if (entry.isDir) {
                if (entry.path in readExpanded(expandedState)) t("Collapse", "收起") else t("Expand", "展开")
            } else {
                t("Open with default app", "用默认程序打开")
            },
            enabled = !entry.isDir || !filtering,
            action = { openEntry(onFailure, filtering, expandedState, selectedState, scope, root, entry) },
        ))
        items.add(MenuItem(
            label = if (isMac()) {
                t("Show in Finder", "在 Finder 中显示")
            } else {
                t("Show in folder", "在文件夹中显示")
            },
            action = { scope.launch { showEntry(entry, abs, onFailure) } },
        ))
        items.add(MenuSeparator)
    }
    items.add(MenuItem(
        label = t("Copy path", "复制路径"),
        action = {
            clipboard.setText(AnnotatedString(abs.path))
            onSuccess(t("Path copied", "已复制路径"))
        },
    ))
    items.add(MenuItem(
        label = t("Copy relative path", "复制相对路径"),
        action = {
            clipboard.setText(AnnotatedString(entry.path))
            onSuccess(t("Relative path copied", "已复制相对路径"))
        },
    ))
    // Status and busy are read once, when the menu is built. The items do not update if either
    // changes while the menu is open.
    val status = readStatus(statusState)
    val working = status?.working(entry.path)
    // Show changes is offered only for files that have a working-tree change, are not conflicted
    // and are not ignored.
    val canChanges = !entry.isDir && working != null && !working.conflicted && !entry.ignored
    // History is offered for anything git may already know. It is left out for ignored, untracked
    // and newly added entries, and for missing folders.
    val canHistory = !entry.ignored && entry.mark != FileMark.UNTRACKED && entry.mark != FileMark.ADDED &&
        (!entry.isDir || !entry.missing)
    // Ignoring is offered for folders, and for files that are untracked or marked REMOVED. Ignored
    // or missing entries are excluded.
    val canIgnore = !entry.ignored && !entry.missing &&
        (entry.isDir || entry.mark == FileMark.UNTRACKED || entry.mark == FileMark.REMOVED)
    // The separator is added only when at least one of the following items is.
    if (canChanges || canHistory || canIgnore) items.add(MenuSeparator)
    if (canChanges) {
        items.add(MenuItem(
            label = t("Show changes", "查看改动"),
            action = { onShowChanges(entry.path) },
        ))
    }
    if (canHistory) {
        items.add(MenuItem(
            label = t("Show history", "查看历史"),
            action = { onShowHistory(entry.path) },
        ))
    }
    if (canIgnore) {
        // Disabled while another operation is busy, as seen when the menu was built. The two items
        // differ only in the target file.
        items.add(MenuItem(
            label = t("Ignore: add to .gitignore", "忽略：加入 .gitignore"),
            enabled = !busy,
            action = {
                filesViewIgnoreEntry(scope, onRun, revisionState, cli, dialogState, entry, IgnoreTarget.GITIGNORE)
            },
        ))
        items.add(MenuItem(
            label = t("Ignore locally: add to .git/info/exclude", "仅本机忽略：加入 .git/info/exclude"),
            enabled = !busy,
            action = {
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
    // Single files skip the tracked-file check and run straight away.
    if (!entry.isDir) {
        filesViewRunIgnore(onRun, revisionState, entry, target)
        return
    }
    // Folders: count already-tracked files first and ask before ignoring when there are any.
    scope.launch {
        // The count runs on IO. Any tracked files decide whether the user is asked first.
        val tracked = withContext(Dispatchers.IO) { entryTrackedCount(cli, entry) }
        if (tracked == 0) {
            filesViewRunIgnore(onRun, revisionState, entry, target)
            return@launch
        }
        // The rule text is built only to show the user what will be added.
        val rule = ignoreRule(entry.path, entry.isDir)
        val count = countOf(tracked, "file")
        // Only .gitignore offers to stop tracking the files. The exclude dialog asks for
        // confirmation only.
        if (target == IgnoreTarget.GITIGNORE) {
            dialogState.value = DialogSpec(
                title = t("Ignore folder", "忽略文件夹"),
                message = t("Add $rule to .gitignore. Already tracked here: $count. " +
                    "The rule doesn't apply to tracked files, so they stay tracked.",
                    "把 $rule 加入 .gitignore。其中 $tracked 个文件已在版本控制中，忽略规则对它们不生效，会继续跟踪。"),
                confirm = t("Ignore", "忽略"),
                option = DialogOption(
                    label = t("Also stop tracking these $count (keep local copies)",
                        "同时停止跟踪这 $tracked 个文件（保留本地文件）"),
                    checked = false,
                    note = t("The removals are staged for you to commit. After you commit and push, " +
                        "anyone who pulls will have these files deleted from their disk.",
                        "删除记录会进入暂存区，等你提交。提交并推送后，其他人拉取时这些文件会从他们的磁盘上删掉。"),
                ) { _: String, stop: Boolean -> filesViewRunIgnore(onRun, revisionState, entry, target, stop) },
            )
        } else {
            // The confirm callback ignores both of its arguments and runs the plain ignore,
            // without stopping tracking.
            dialogState.value = DialogSpec(
                title = t("Ignore folder locally", "仅本机忽略文件夹"),
                message = t("Add $rule to .git/info/exclude (this computer only). Already tracked here: $count. " +
                    "The rule doesn't apply to tracked files, so they stay tracked.",
                    "把 $rule 加入 .git/info/exclude（只在本机生效）。其中 $tracked 个文件已在版本控制中，忽略规则对它们不生效，会继续跟踪。"),
                confirm = t("Ignore", "忽略"),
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
    // Used in the progress title and the done message, so the user sees which file was changed.
    val name = if (target == IgnoreTarget.GITIGNORE) ".gitignore" else ".git/info/exclude"
    val doneMsg = if (stopTracking) {
        t("Added ${entry.name} to $name and stopped tracking its files",
            "已将 ${entry.name} 加入 $name，并停止跟踪其中的文件")
    } else {
        t("Added ${entry.name} to $name", "已将 ${entry.name} 加入 $name")
    }
    // The label is shown while the operation runs. doneMsg reports a success, and the operation
    // ignores the entry's path through the given GitCli.
    onRun(
        t("Updating $name", "正在更新 $name"),
        doneMsg,
        { it.ignore(listOf(entry.path), entry.isDir, target, stopTracking) },
        { writeRevision(revisionState, readRevision(revisionState) + 1) },
    )
}
