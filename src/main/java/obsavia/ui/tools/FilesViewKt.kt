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
        preview: String,
        argv: (GitCli) -> GitResult,
        onResult: (Boolean) -> Unit,
    ) -> Unit,
    onSuccess: (String) -> Unit,
    busy: Boolean = false,
    start: String = "",
    filter: String = "",
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Whether ignored files are listed; persisted in the settings.
    var showIgnored by remember { mutableStateOf(Settings.showIgnoredFiles) }
    val sort = Settings.fileSort
    // A start path opens with its ancestors expanded and itself selected.
    var expanded by remember(root) {
        // The start path itself is added along with its ancestors, so the tree opens at it.
        mutableStateOf(if (start.isEmpty()) emptySet() else (ancestorsOf(start) + start).toSet())
    }
    // An empty start means no selection.
    var selected by remember(root) { mutableStateOf<String?>(start.ifEmpty { null }) }
    // These states are remembered per root, so opening another root starts from empty listings and
    // status.
    var query by remember(root) { mutableStateOf(filter) }

    /** Worktree status the listings are rolled up against. */
    var status by remember(root) { mutableStateOf<TreeStatus?>(null) }
    /** Listings of the expanded directories, keyed by path. */
    var listings by remember(root) { mutableStateOf<Map<String, DirListing>>(emptyMap()) }
    var listedWith by remember(root) { mutableStateOf<TreeStatus?>(null) }
    // Filter-mode full walk.
    var scan by remember(root) { mutableStateOf<TreeScan?>(null) }
    var scannedWith by remember(root) { mutableStateOf<TreeStatus?>(null) }
    var revision by remember { mutableStateOf(0) }
    var menu by remember { mutableStateOf<List<DirRow>?>(null) }
    var dialog by remember { mutableStateOf<DialogSpec?>(null) }

    val filtering = query.isNotBlank()
    val listFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Re-read the status whenever the reload key changes or the refresh button is pressed.
    LaunchedEffect(cli, reloadKey, revision) {
        status = withContext(Dispatchers.IO) { cli.status() }
    }
    // Expanded directories load level by level. A new status rereads every displayed directory;
    // otherwise only the ones not listed yet are read.
    LaunchedEffect(status, expanded) {
        val st = status ?: return@LaunchedEffect
        // Listings are tied to the status they were rolled up against, so any newer status forces
        // every wanted directory to be read again.
        val fullReload = listedWith != st
        val wanted = directoriesToRead(expanded)
        val toRead = if (fullReload) wanted else wanted.filter { !listings.containsKey(it) }
        // Nothing new to read leaves the listings and listedWith as they are.
        if (toRead.isEmpty()) return@LaunchedEffect
        val read = withContext(Dispatchers.IO) { readDirs(toRead, root, st) }
        // If status or expanded changed during the read, this effect was cancelled and relaunched;
        // stopping here keeps a stale read from overwriting newer listings.
        ensureActive()
        // Directories that vanished from disk are dropped from the listings and the expanded set.
        val gone = read.filter { (dir, listing) ->
            dir.isNotEmpty() && (listing == null || !File(root, dir).isDirectory && listing.entries.isEmpty())
        }.keys
        // Null reads were already collected in gone above, so the non-null assertion only runs on
        // present values.
        val fresh = read.filterValues { it != null }.mapValues { it.value!! }
        // A full reload replaces the map, dropping listings of directories no longer wanted;
        // otherwise new reads merge over the old ones. Vanished directories are removed after
        // either.
        listings = (if (fullReload) fresh else listings + fresh) - gone
        listedWith = st
        if (gone.isNotEmpty()) {
            // Changing expanded relaunches this effect, but the vanished paths are no longer
            // expanded, so the loop stops.
            expanded = expanded - gone
        }
    }
    // Filter mode walks the whole tree once per status, and only while a filter is typed.
    LaunchedEffect(status, filtering) {
        val st = status ?: return@LaunchedEffect
        // The walk runs once per status: clearing and retyping a filter reuses the existing scan
        // unless the status has changed.
        if (filtering && scannedWith != st) {
            val result = withContext(Dispatchers.IO) { scanTree(root, st) }
            ensureActive()
            scan = result
            scannedWith = st
        }
    }

    val rows = remember(listings, expanded, showIgnored, scan, query, sort) {
        if (filtering) {
            scan?.let { filterTree(it, query, showIgnored, sort) } ?: emptyList()
        } else {
            flattenDirTree(listings, expanded, showIgnored, sort)
        }
    }
    // Keyboard navigation moves only between items; other row kinds are skipped.
    val items = remember(rows) { rows.filterIsInstance<DirRow.Item>() }

    // Up/Down move the selection, Left/Right fold folders, Enter opens the selected entry.
    fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || items.isEmpty()) return false
        // Gives -1 when nothing is selected or the selection is not an item. Up then gives -2 and
        // Down gives 0, and both are coerced to 0, so either key selects the first item.
        val index = items.indexOfFirst { it.path == selected }
        val current = items.getOrNull(index)
        when (event.key) {
            Key.DirectionUp, Key.DirectionDown -> {
                val step = if (event.key == Key.DirectionUp) -1 else 1
                val next = items[(index + step).coerceIn(0, items.lastIndex)]
                selected = next.path
                // The list is indexed by rows, not items, so the scroll target is looked up in
                // rows.
                val position = rows.indexOf(next)
                if (position >= 0) scope.launch { listState.animateScrollToItem(position) }
            }

            Key.DirectionRight -> {
                // In filter mode the tree comes from the scan and ignores expanded, so folding is
                // not offered.
                if (current == null || !current.isDir || filtering) return false
                expanded = expanded + current.path
            }

            Key.DirectionLeft -> {
                if (current == null) return false
                if (current.isDir && !filtering && current.path in expanded) {
                    expanded = expanded - current.path
                } else {
                    // "src/main/App.kt" gives "src/main"; a top-level entry has no parent, so the
                    // key is left unhandled.
                    val parent = current.path.substringBeforeLast('/', "")
                    if (parent.isEmpty()) return false
                    selected = parent
                }
            }

            Key.Enter -> {
                if (current == null) return false
                if (current.isDir) {
                    if (filtering) return false
                    expanded = if (current.path in expanded) expanded - current.path else expanded + current.path
                } else {
                    openFile(File(root, current.path), onFailure)
                }
            }

            else -> return false
        }
        // Returning true consumes the key so it does not reach outer handlers.
        return true
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SearchField(
                query, { query = it },
                placeholder = t("Filter by name", "按名称筛选，匹配的路径自动展开"),
                width = 300.dp,
            ) {
                query = ""
                // Clearing the filter returns focus to the list so the arrow keys work at once.
                listFocus.requestFocus()
            }
            // Remembered without keys; it reads showIgnored when called, so the current value is
            // always flipped.
            val toggleIgnored: () -> Unit = remember {
                {
                    showIgnored = !showIgnored
                    // The setting is written after the flip, so it stores the new value.
                    Settings.updateShowIgnoredFiles(showIgnored)
                }
            }
            Row(
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = toggleIgnored),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The box shows only fully checked or unchecked, never a partial state.
                CheckBox(if (showIgnored) CheckState.ALL else CheckState.NONE)
                Text(
                    t("Show ignored", "显示被忽略的"), color = Palette.muted,
                    fontSize = TypeScale.small,
                )
            }
            Spacer(Modifier.weight(1f))
            val summary = when {
                // "No matches" must not be claimed while the walk is still running.
                filtering && scan == null -> t("Searching…", "正在搜索…")
                filtering -> {
                    // Items without a hit are not counted as matches.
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
                        // Collapsing hides everything below the top level, so the selection moves
                        // to its top-level ancestor: "a/b/c" becomes "a".
                        selected = selected?.substringBefore('/')
                    }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            )
            IconButton("M3 12a9 9 0 0 1 15-6.7L21 8 M21 3v5h-5 M21 12a9 9 0 0 1-15 6.7L3 16 M3 21v-5h5") {
                // A new revision rereads the status, and the new status then triggers a full
                // reload of the listings.
                revision++
            }
        }
        HorizontalDivider()
        TableHeader(sort) { column -> Settings.updateFileSort(sort.toggle(column)) }
        HorizontalDivider()
        val now = rememberNowSeconds()

        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .focusRequester(listFocus)
                .onKeyEvent(::onKey)
                .focusable(),
        ) {
            when {
                // Wait a beat before showing the loading state so a quick walk does not flash it.
                filtering && scan == null -> AfterDelay {}
                filtering && rows.isEmpty() ->
                    Message(
                        t("No file names contain “${query.trim()}”", "没有名称包含“${query.trim()}”的文件") +
                            if (!showIgnored) t(" (ignored files are hidden)", "（被忽略的文件已隐藏）") else "",
                        Modifier.fillMaxSize(),
                    )

                // The root listing, keyed by the empty path, has not arrived yet.
                !filtering && listings[""] == null -> AfterDelay {}
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(end = 10.dp),
                        state = listState,
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 4.dp),
                    ) {
                        for (r in rows) {
                            // Paths are used as item keys, so each path may appear only once in
                            // rows.
                            item(key = r.path) { RowItem(r, now) }
                        }
                    }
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

    menu?.let { m ->
        GitMenuPopup(m, { menu = null })
    }
    dialog?.let { spec ->
        ActionDialog(spec) { dialog = null }
    }
}

/** Widths of the table's status, size and time columns. */
private val StatusColumn = 110.dp
private val SizeColumn = 84.dp
private val TimeColumn = 110.dp

/** Delay before a loading state is shown. */
private const val LOADING_DELAY_MS = 200L
