package obsavia.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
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
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.logic.DirRow
import obsavia.logic.FileEntry
import obsavia.logic.parentOf
import obsavia.logic.queryRows
import obsavia.logic.sortedRows
import obsavia.logic.tree
import obsavia.ui.Settings
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun FilesView(
    cli: GitCli,
    root: File,
    reloadKey: Any?,
    onShowChanges: (String) -> Unit,
    onShowHistory: (String) -> Unit,
    onFailure: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    onRun: (String, String, String, List<String>) -> Unit = { _, _, _, _ -> },
    onSuccess: (String) -> Unit = {},
    busy: Boolean = false,
    start: String = "",
    filter: String = "",
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // These reset when root changes, so a new repository starts collapsed, with the start
    // selection and the given filter; status, menu and dialog are kept.
    var expanded by remember(root) { mutableStateOf(emptySet<String>()) }
    var selected by remember(root) { mutableStateOf(start) }
    var status by remember { mutableStateOf("") }
    var query by remember(root) { mutableStateOf(filter) }
    var menu by remember { mutableStateOf<String?>(null) }
    var dialog by remember { mutableStateOf<String?>(null) }
    val listFocus = remember { FocusRequester() }
    val now = nowMillis()

    val filtering = query.isNotBlank()
    val sort = Settings.fileSort

    fun toggle(entry: FileEntry) {
        // The filtered list comes from queryRows, which ignores expanded, so toggling there would
        // change nothing on screen.
        if (filtering) return
        selected = entry.path
        expanded = if (entry.path in expanded) expanded - entry.path
        else expanded + entry.path
    }

    fun openEntry(entry: FileEntry) {
        if (entry.isDir) toggle(entry) else scope.launch { openPath(File(root, entry.path), onFailure) }
    }

    var revision by remember(root) { mutableStateOf(0) }
    // revision is bumped after a context-menu action succeeds, forcing a re-list even when root,
    // reloadKey, expanded, query and sort are unchanged.
    val rows = remember(root, reloadKey, expanded, query, sort, revision) {
        if (filtering) queryRows(root, query, sort) else sortedRows(tree(root, expanded), sort)
    }
    // Keyboard navigation indexes into items, but scrolling must use the index in rows because
    // LazyColumn lays out every row.
    val items = remember(rows) { rows.filterIsInstance<DirRow.Item>() }

    val listState = rememberLazyListState()

    // Selects a path and scrolls its row into view.
    fun select(path: String) {
        selected = path
        val index = rows.indexOfFirst { it is DirRow.Item && it.entry.path == path }
        if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
    }

    // Down/J and Up/K move the selection; Right expands a directory or steps into it,
    // Left collapses it or jumps to the parent; Enter opens the selected entry.
    fun onKey(event: KeyEvent): Boolean {
        // Key-up and modified keys pass through unhandled so parent shortcuts still work; an empty
        // list also handles nothing.
        if (event.type != KeyEventType.KeyDown || event.isMetaPressed || event.isCtrlPressed ||
            event.isAltPressed || items.isEmpty()
        ) return false
        val at = items.indexOfFirst { it.entry.path == selected }
        val current = items.getOrNull(at)
        when (event.key) {
            // When the selection is not among items, at is -1 and this picks the first item; on
            // the last of 5 items, 5 is coerced back to 4.
            Key.DirectionDown, Key.J -> select(items[(at + 1).coerceIn(items.indices)].entry.path)
            // With no selection this also lands on the first item; at 0, -1 is coerced back to 0.
            Key.DirectionUp, Key.K -> select(items[(if (at < 0) 0 else at - 1).coerceIn(items.indices)].entry.path)
            Key.DirectionRight -> {
                if (current == null || !current.entry.isDir) return false
                // expanded != true covers both false and null; on an already expanded directory,
                // Right moves to the following item instead.
                if (current.expanded != true) toggle(current.entry)
                else items.getOrNull(at + 1)?.let { select(it.entry.path) }
            }
            Key.DirectionLeft -> {
                if (current == null) return false
                // While filtering, toggle does nothing, so Left always goes to the parent; an
                // empty parent means a top-level entry and the selection stays.
                if (current.entry.isDir && current.expanded == true && !filtering) toggle(current.entry)
                else parentOf(current.entry.path).takeIf { it.isNotEmpty() }?.let { select(it) }
            }
            Key.Enter -> {
                if (current == null) return false
                openEntry(current.entry)
            }
            else -> return false
        }
        // Returning true consumes the key so it does not reach enclosing handlers.
        return true
    }

    Column(
        modifier
            .fillMaxSize()
            .background(Surface1)
            .focusRequester(listFocus)
            .focusable()
            .onKeyEvent { event -> onKey(event) }
            .padding(8.dp),
    ) {
        // Clearing returns focus to the list so arrow keys work again without a click.
        QueryBar(query, { query = it }, onClear = { query = ""; listFocus.requestFocus() })
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { label("FILES", Modifier.weight(1f)) }
        TableHeader(sort, onSort = { Settings.updateFileSort(sort.clicked(it)) })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Stable keys keep each row's state attached to its entry when sorting or
                // expanding reorders rows.
                items(rows, key = { it.key }) { row ->
                    if (row is DirRow.Item) {
                        val entry = row.entry
                        Box {
                            TreeTableRow(
                                row, now, selected == entry.path,
                                onClick = { selected = entry.path; listFocus.requestFocus() },
                                onToggle = { toggle(entry) },
                                onOpen = { openEntry(entry) },
                                onMenu = { selected = entry.path; menu = entry.path },
                            )
                            // menu holds at most one path, so only one context menu is open at a
                            // time.
                            if (menu == entry.path) {
                                FileContextMenu(
                                    entry, root, cli, clipboard, busy,
                                    onDismiss = { menu = null },
                                    onShowChanges = { onShowChanges(entry.path) },
                                    onShowHistory = { onShowHistory(entry.path) },
                                    onRun = onRun,
                                    onRequest = { dialog = it },
                                    onDone = { message -> status = message; onSuccess(message); revision++ },
                                    onFailure = onFailure,
                                )
                            }
                        }
                    }
                }
            }
            scrollbar(listState, rows.size)
        }
        if (status.isNotBlank()) {
            Text(status.ellipsis(120), style = MaterialTheme.typography.labelSmall, color = Accent)
        }
    }
    InputDialog(dialog, status, { dialog = null }, onSubmit = { dialog = null })
}

/** Right-pointing chevron for expandable directory rows, drawn as a stroked path. */
@Composable
private fun Chevron(expanded: Boolean) {
    val color = TextMuted
    // The same ">" stroke is rotated 90 degrees to point down when expanded.
    Canvas(Modifier.size(10.dp).rotate(if (expanded) 90f else 0f)) {
        val c = Offset(size.width / 2, size.height / 2)
        val arm = 2.5.dp.toPx()
        val path = Path().apply {
            // The arms span arm wide and 2 × arm tall around the centre, which is 2.5dp by 5dp
            // inside the 10dp box.
            moveTo(c.x - arm / 2, c.y - arm)
            lineTo(c.x + arm / 2, c.y)
            lineTo(c.x - arm / 2, c.y + arm)
        }
        drawPath(path, color, style = Stroke(1.5.dp.toPx()))
    }
}
