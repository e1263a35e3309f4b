/*
 * Loads one file's patch document off the main thread and lets the user pick hunks or single +/−
 * lines of it to stage or unstage. StablePatchLoaded reruns the read whenever the client, file,
 * staged flag or revision changes. It keeps its current result when a successful read brings back
 * the same signature, and shows a message while reading or after a failure. PartialStageView keeps
 * the selection as a set of row indices remembered per signature. Clicks toggle indices in that
 * set, Escape empties it, and the apply button hands the document and the set to onApply.
 */
package obsavia.ui.changes

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.PatchDocument
import obsavia.git.WorkingFile
import obsavia.git.patchDocument
import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind
import obsavia.logic.SourceDiff
import obsavia.logic.parseDiffLines
import obsavia.logic.workingSources
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.history.DiffBody
import obsavia.ui.history.DiffMode
import obsavia.ui.history.Message
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hunk/line staging for one file. Clicking a hunk header or a +/- line
 * toggles its changes in the selection, which is handed to onApply together
 * with the document. Documents marked unavailable stay visible but can't be
 * selected.
 */
@Composable
fun PartialStageView(
    cli: GitCli,
    file: WorkingFile,
    staged: Boolean,
    revision: Int,
    mode: DiffMode,
    busy: Boolean,
    onApply: (PatchDocument, Set<Int>) -> Unit,
    modifier: Modifier,
) = StablePatchLoaded(cli, file, staged, revision, modifier) { document ->
    val signature = document.signature
    // The selection is remembered per signature, so a document with a new signature starts with
    // nothing selected.
    val selected = remember(signature) { mutableStateOf<Set<Int>>(emptySet()) }
    val focus = remember { FocusRequester() }
    // Maps each line to its row index; if two lines compare equal, associate keeps the later
    // index.
    val rowIndex = remember(signature) {
        document.lines.withIndex().associate { it.value to it.index }
    }
    // A null selection is passed to DiffBody while the document is unavailable or an apply is
    // busy.
    val diffSelection = if (document.unavailable != null || busy) null else
        DiffSelection(
            selected = remember(selected, rowIndex) {
                { line: DiffLine -> rowIndex[line] in selected.value }
            },
            toggle = remember(rowIndex, document, selected) {
                { line: DiffLine ->
                    focus.requestFocus()
                    // A line that is not in the document, such as one from the plain diff below,
                    // gets -1.
                    val index = rowIndex[line] ?: -1
                    // A hunk header yields the change ids from document.hunk, and any other line
                    // yields its own index only if it is among document.changes. A context line
                    // therefore gives an empty set, and since containsAll of an empty set is true,
                    // the selection stays unchanged.
                    val ids =
                        if (line.kind == DiffLineKind.HUNK) document.hunk(index)
                        else setOf(index).intersect(document.changes)
                    // If all ids are already selected they are removed, otherwise they are added.
                    // For example, a hunk {3,4,5} with {3} selected becomes {3,4,5}, and a second
                    // click clears all three.
                    selected.value =
                        if (selected.value.containsAll(ids)) selected.value - ids
                        else selected.value + ids
                }
            },
        )
    // The handler is rebuilt only when the selected state object changes, which happens with the
    // signature.
    val onKey = remember(selected) { previewKeyHandler(selected) }
    // Clicking a line requests focus here so that Escape reaches the preview handler.
    Column(
        modifier = modifier
            .focusRequester(focus)
            .onPreviewKeyEvent(onKey)
            .focusable(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When the document is unavailable, its reason replaces the hint text.
            Text(
                document.unavailable ?: t(
                    "Click a hunk header or +/− lines to select",
                    "点击 hunk 标题或 +/− 行进行选择",
                ),
                Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            if (document.unavailable == null) {
                TextButton(
                    {
                        // Only a selection exactly equal to all changes is cleared; any partial
                        // selection becomes the full set.
                        selected.value =
                            if (selected.value == document.changes) emptySet()
                            else document.changes
                    },
                    enabled = !busy,
                ) { PreflightLabel() }
                // The apply button is shown only while at least one change is selected.
                if (selected.value.isNotEmpty())
                    TextButton(
                        { onApply(document, selected.value) },
                        enabled = !busy,
                    ) { StageLabel(staged, selected) }
            }
        }
        // Runs only when the document has no lines; the plain diff takes its syntax colours from
        // the working sources. A failed read gives null, and the view falls back to the document.
        val plain = produceState<SourceDiff?>(null, signature) {
            // Reads the plain diff on the IO dispatcher only when the document has no lines;
            // otherwise the value resets to null.
            value = if (document.lines.isEmpty()) withContext(Dispatchers.IO) {
                runCatching { SourceDiff(parseDiffLines(cli.diff(file, staged)), cli.workingSources(file, staged)) }.getOrNull()
            } else null
        }.value
        // The plain diff's lines and sources are used when they were read, and the document's
        // otherwise.
        DiffBody(
            plain?.lines ?: document.lines,
            mode,
            Modifier.fillMaxWidth().weight(1f),
            diffSelection,
            plain?.sources ?: document.sources,
        )
    }
}

/**
 * Reads the patch document for a file and shows a reading message, an error message or the given
 * content.
 */
@Composable
private fun StablePatchLoaded(
    cli: GitCli,
    file: WorkingFile,
    staged: Boolean,
    revision: Int,
    modifier: Modifier,
    content: @Composable (PatchDocument) -> Unit,
) {
    val path = file.path
    // Keyed without revision, so a refresh keeps the previous document on screen while the new
    // read runs.
    val state = remember(cli, path, staged) {
        mutableStateOf<Result<PatchDocument>?>(null)
    }
    LaunchedEffect(cli, file, staged, revision) {
        val result = withContext(Dispatchers.IO) {
            runCatching { cli.patchDocument(file, staged) }
        }
        // Multiple refresh revisions may deliver the same signature; the
        // current result is kept then.
        if (
            !result.isSuccess ||
            result.getOrNull()?.signature != state.value?.getOrNull()?.signature
        ) state.value = result
    }
    val result = state.value
    when {
        result == null -> Message(
            t("Reading patch…", "正在读取补丁…"),
            modifier,
        )
        // A failure shows the exception's message, or empty text when it has none.
        result.isFailure -> Message(
            result.exceptionOrNull()?.message.orEmpty(),
            modifier,
        )
        else -> content(result.getOrThrow())
    }
}

/** Escape clears a non-empty selection; every other key passes through. */
private fun previewKeyHandler(selected: MutableState<Set<Int>>): (KeyEvent) -> Boolean = { ev ->
    if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape && selected.value.isNotEmpty()) {
        // Returning true consumes Escape so it goes no further.
        selected.value = emptySet()
        true
    } else false
}

/** Label of the button that selects every change, or clears them all once all are selected. */
@Composable
private fun PreflightLabel() {
    Text(t("Select all / none", "全选 / 全不选"))
}

/** Label of the apply button: stage (or, in the staged view, unstage) the selected lines. */
@Composable
private fun StageLabel(staged: Boolean, selected: MutableState<Set<Int>>) {
    // The button label counts the selected change ids.
    val n = selected.value.size
    Text(
        if (staged) t("Unstage ${countOf(n, "line")}", "取消暂存 $n 行")
        else t("Stage ${countOf(n, "line")}", "暂存 $n 行"),
    )
}
