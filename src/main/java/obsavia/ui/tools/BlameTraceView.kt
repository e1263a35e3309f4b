/*
 * Shows a blame-based trace of where a file's lines came from, starting at one commit and stepping
 * back through parent commits. BlameTraceView works out the starting location (the parent version
 * for a deleted file) and passes it to TraceContents. TraceContents keeps a history list of
 * visited locations with a cursor, loads the blame for the current one, and lets a picked line be
 * followed into a chosen parent. A shared moving flag blocks navigation while a trace runs off the
 * UI thread, and scroll positions are saved for each location so going back restores them.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.BlameLine
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.git.TraceLocation
import obsavia.git.beforeDeletion
import obsavia.git.tracePrevious
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.history.CodeList
import obsavia.ui.history.Loaded
import obsavia.ui.history.Message
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.jgit.diff.DiffEntry

/**
 * Blame tracing: shows the blame of a code location; picking a line opens the
 * commit that wrote it and can continue the trace into one of its parents.
 */
@Composable
fun BlameTraceView(
    repo: GitRepo,
    commit: CommitInfo,
    file: FileChange,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier,
    parentIndex: Int = 0,
) {
    // Any change to repo, commit, file or parentIndex throws away the whole subtree, so the trace
    // history and selection in TraceContents start fresh.
    key(repo, commit.id, file, parentIndex) {
        // parentIndex is left out of the Loaded key because the surrounding key block already
        // rebuilds everything when it changes.
        val resetKey = Triple(repo, commit.id, file)
        Loaded(resetKey, modifier, {
            // A deletion view shows the parent version of the old path, so start
            // directly from that same textual source.
            if (file.type == DiffEntry.ChangeType.DELETE) repo.beforeDeletion(commit, file, parentIndex)
            else TraceLocation(commit.id, file.path)
        }) { initial ->
            TraceContents(repo, initial, onOpenCommit, modifier)
        }
    }
}

/**
 * Holds the trace as a list of locations plus a cursor, so Previous and Next move the cursor
 * without reloading anything other than the blame of the new current location.
 */
@Composable
private fun TraceContents(
    repo: GitRepo,
    initial: TraceLocation,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier,
) {
    var history by remember { mutableStateOf(listOf(initial)) }
    var position by remember { mutableStateOf(0) }
    val current = history[position]
    // Keyed on current, so the picked line is cleared whenever the view moves to another location.
    val selectedState = remember(current) { mutableStateOf<BlameLine?>(null) }
    var selected by selectedState
    // Keyed on the picked line's commit, so the parent choice goes back to the first parent when a
    // line from another commit is picked.
    var parentIndex by remember(selected?.commitId) { mutableStateOf(0) }
    var status by remember { mutableStateOf("") }
    // Kept as a state holder so that each line item can read the same in-progress flag.
    val movingState = remember { mutableStateOf(false) }
    var moving by movingState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Maps each visited location to its first visible item index and pixel offset, and is filled
    // just before leaving that location.
    val locationScroll = remember { mutableMapOf<TraceLocation, Pair<Int, Int>>() }

    Column(modifier) {
        // Navigation through the trace history and the current location.
        Row(Modifier.fillMaxWidth()) {
            TextButton(
                enabled = position > 0 && !moving,
                onClick = { locationScroll[current] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset; position--; status = "" },
            ) { Text(t("◀ Previous", "◀ 上一段")) }
            TextButton(
                enabled = position < history.lastIndex && !moving,
                onClick = { locationScroll[current] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset; position++; status = "" },
            ) { Text(t("Next ▶", "下一段 ▶")) }
            // The range is shown only when the location has a line range, for example firstLine 10
            // and lastLine 20 give " · 10–20".
            val range = if (current.firstLine > 0) " · ${current.firstLine}–${current.lastLine}" else ""
            Text(
                "${current.commit.take(8)} · ${current.path}$range",
                Modifier.padding(12.dp),
                fontSize = TypeScale.small,
            )
        }

        selected?.let { origin ->
            Loaded(repo to origin.commitId, Modifier.fillMaxWidth().heightIn(min = 36.dp),
                { repo.commit(origin.commitId) }) { source ->
                Row {
                    TextButton(onClick = { onOpenCommit(origin.commitId) }) {
                        Text(t("Source ${origin.commitId.take(8)} · line ${origin.sourceLine}",
                            "来源 ${origin.commitId.take(8)} · 第 ${origin.sourceLine} 行"))
                    }
                    // The parent picker appears only for merge commits; with one parent,
                    // parentIndex stays 0.
                    if (source.parents.size > 1) {
                        Segmented(
                            source.parents.indices.map { it to t("Parent ${it + 1}", "父版本 ${it + 1}") },
                            parentIndex, onSelect = { if (!moving) parentIndex = it },
                        )
                    }
                    // The line and parent index are copied when the button is clicked, so changes
                    // made while the trace runs do not affect it.
                    TextButton(enabled = !moving, onClick = {
                        val line = origin
                        val index = parentIndex
                        locationScroll[current] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
                        moving = true
                        scope.launch {
                            status = ""
                            runCatching {
                                // The trace reads blobs and diffs them, so it runs off the UI thread.
                                val result = withContext(Dispatchers.IO) { repo.tracePrevious(line, index) }
                                status = result.message
                                // A null location ends the trace without adding anything, while
                                // the result's message stays shown.
                                val next = result.location ?: return@runCatching
                                // Forward entries are dropped, as in browser history: with [A, B,
                                // C] at position 1, a new location D gives [A, B, D] at position
                                // 2.
                                history = history.take(position + 1) + next
                                position = history.lastIndex
                            }.onFailure { status = it.message.orEmpty() }
                            // Runs after both success and a caught failure, so the buttons are
                            // enabled again.
                            moving = false
                        }
                    }) { Text(t("Copy this line from parent and trace", "复制该行到父版本并继续")) }
                }
            }
        }

        // An empty status means nothing to report, so the usage hint is shown instead.
        Text(
            status.ifEmpty { t("Select a line to trace its source path and line number", "选择一行，按其来源路径与行号连续追溯") },
            Modifier.padding(horizontal = 12.dp),
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
        HorizontalDivider()
        val target = Modifier.weight(1f).fillMaxWidth()
        Loaded(repo to current, target, { repo.blame(current.commit, current.path) }) { lines ->
            if (lines.isEmpty()) Message(t("Binary or empty file", "二进制文件或空文件"), target)
            else {
                LaunchedEffect(current, lines) {
                    val saved = locationScroll[current]
                    // A saved position wins; otherwise the list scrolls to firstLine minus one,
                    // clamped to the list. For example, firstLine 500 with 100 lines gives index
                    // 99, and firstLine 0 gives index 0.
                    val index = saved?.first ?: current.firstLine
                        .takeIf { it > 0 }?.minus(1)?.coerceIn(0, lines.lastIndex) ?: 0
                    listState.scrollToItem(index, saved?.second ?: 0)
                }
                // maxOf would throw on an empty list, but the empty case is handled in the branch
                // above.
                val width = lines.maxOf { it.text.length }
                CodeList(width, 270.dp, target, listState) {
                // Each row gets the shared selection and moving state holders, not their current
                // values.
                itemsIndexed(lines) { index, line ->
                    TraceLineItem(line, lines, current, selectedState, movingState, index)
                }
                }
            }
        }
    }
}
