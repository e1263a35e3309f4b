package obsavia.ui.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import obsavia.logic.DirListing
import obsavia.logic.DirRow
import obsavia.logic.FileEntry
import obsavia.logic.FileMark
import obsavia.logic.TreeScan
import obsavia.logic.TreeStatus
import obsavia.platform.runSystem
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.Palette
import obsavia.ui.isMac
import obsavia.ui.t

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An empty label means the row shows no status text, only the tint.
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
    // Clean files get no label, so only the colour is returned for them.
    FileMark.CLEAN -> "" to Palette.modified
}

/**
 * Opens [file] in the platform's default application: `open` on macOS, the AWT
 * handler elsewhere. Failures are thrown to the caller.
 */
@Throws(IOException::class)
internal fun openWithSystem(file: File) {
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

private fun readStatus(status: MutableState<TreeStatus>): TreeStatus {
    return status.value
}

private fun writeStatus(
    status: MutableState<TreeStatus>,
    value: TreeStatus,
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
    if (!entry.isDir || filtering) return
    val open = entry.path in readExpanded(expanded)
    // Set plus and minus build a new set, so the state sees a changed value; mutating the old set
    // in place would not be noticed.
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
    writeSelected(selected, path)
    val index = rows.indexOfFirst { it.key == path }
    // The selection is kept even when the path has no row (for example under a collapsed folder);
    // it just isn't scrolled to.
    if (index < 0) return
    // Scroll only when the caret sits at or past the edge of the viewport; a
    // caret well inside it keeps the view still.
    scope.launch {
        val visible = listState.layoutInfo.visibleItemsInfo
        // Before the list has been laid out there are no visible items to compare against, so no
        // scroll is attempted.
        if (visible.isEmpty()) return@launch
        // Both bounds are inclusive, so a caret on the first or last visible row also scrolls;
        // only rows strictly inside the viewport leave it still.
        if (index <= visible.first().index || index >= visible.last().index) {
            // Scrolls so the row above the caret stays in view as context; index 5 scrolls to 4,
            // and index 0 is clamped to 0 rather than -1.
            listState.animateScrollToItem((index - 1).coerceAtLeast(0))
        }
    }
}

/**
 * Hands [entry] to the application that handles it, with the disk work off the
 * UI thread, and reports any failure through [onFailure].
 */
private fun systemOpen(scope: CoroutineScope, onFailure: (String, String) -> Unit, root: File, entry: FileEntry) {
    scope.launch {
        // Any throwable is caught and reported, not only IOException.
        val failure = withContext(Dispatchers.IO) {
            // runCatching also catches CancellationException, which is why it is filtered out
            // below. A null result means the open succeeded, and the elvis returns early.
            runCatching { openWithSystem(File(root, entry.path)) }.exceptionOrNull()
        } ?: return@launch
        // Cancellation is not a failure to report.
        if (failure is CancellationException) return@launch
        // Some exceptions carry no message, so the exception's own string stands in as the detail
        // text.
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
    // Directories are never handed to the system application, even a missing one.
    if (entry.isDir) {
        toggle(filtering, expanded, selected, entry)
        return
    }
    // A deleted file can't be opened; say so instead of doing nothing.
    if (entry.missing) {
        onFailure(t("${entry.name} was deleted", "${entry.name} 已删除"), t("It's no longer on disk. You can restore it in Changes.", "磁盘上已经没有这个文件，可以在“本地改动”里恢复。"))
        return
    }
    // This returns at once; any failure arrives later through onFailure from the launched
    // coroutine.
    systemOpen(scope, onFailure, root, entry)
}
