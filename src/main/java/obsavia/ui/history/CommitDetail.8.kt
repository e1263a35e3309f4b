package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.parseLfsPointer
import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind
import obsavia.logic.DiffSources
import obsavia.logic.DiffSyntax
import obsavia.logic.diffSyntaxCache
import obsavia.logic.emptyDiffMessage
import obsavia.logic.modeChange
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.changes.DiffSelection
import obsavia.ui.codeFont
import obsavia.ui.t
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Shows a diff with its syntax highlighting (computed in the background when sources are supplied), Git LFS pointer notes and mode change notice. */
@Composable
fun DiffBody(
    lines: List<DiffLine>,
    mode: DiffMode,
    modifier: Modifier,
    selection: DiffSelection? = null,
    sources: DiffSources? = null,
) {
    // Keyed on sources so highlighting from earlier sources is dropped; the diff draws
    // unhighlighted until the new result arrives.
    var syntax by remember(sources) { mutableStateOf<DiffSyntax?>(null) }
    // Restarts and cancels the previous run whenever sources change or the body leaves
    // composition. Null sources leave syntax null.
    LaunchedEffect(sources) {
        val source = sources ?: return@LaunchedEffect
        // runInterruptible lets cancellation interrupt the blocking highlight off the main thread.
        syntax = runInterruptible(Dispatchers.Default) {
            diffSyntaxCache.highlight(source)
        }
    }
    // Header lines alone don't count as content. When nothing else remains, the message is built
    // from the full list.
    val body = remember(lines) { lines.filterNot { it.kind == DiffLineKind.HEADER } }
    if (body.isEmpty()) {
        Message(remember(lines) { emptyDiffMessage(lines) }, modifier)
        return
    }

    val modeChange = remember(lines) { modeChange(lines) }
    // Reads pointers from both sides. distinct() shows an identical old and new pointer once;
    // otherwise they are joined as old → new.
    val lfs = remember(sources) { listOfNotNull(sources?.old, sources?.new).mapNotNull { parseLfsPointer(it.text.toByteArray(Charsets.UTF_8)) }.distinct() }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (lfs.isNotEmpty()) {
            Text(
                t("Git LFS pointer · ", "Git LFS 指针 · ") + lfs.joinToString(" → ") { "${it.oid.take(12)} · ${size(it.size)}" } + t(" · Object content is not loaded", " · 未加载对象内容"),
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
        // weight(1f) gives the diff the height left below the notices.
        val contentModifier = Modifier.fillMaxWidth().weight(1f)
        if (mode == DiffMode.Unified) {
            UnifiedDiff(body, contentModifier, selection, syntax)
        } else {
            SplitDiff(lines, contentModifier, selection, syntax)
        }
    }
}
