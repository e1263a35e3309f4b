package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import obsavia.git.Choice
import obsavia.git.ConflictFile
import obsavia.git.ConflictHunk
import obsavia.git.resolveConflict
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.t

/**
 * The conflicted file as its unchanged runs and conflict blocks, one side picked per block.
 * Saving needs a choice for every block and hands the resolved text to [onSave].
 */
@Composable
fun HunkPane(
    path: String,
    file: ConflictFile,
    modifier: Modifier,
    enabled: Boolean,
    choices: Map<Int, Choice>,
    onChoices: (Map<Int, Choice>) -> Unit,
    oursLabel: String,
    theirsLabel: String,
    onSave: (String) -> Unit,
) {
    // Each part with its block's index among the file's conflict blocks (-1 for unchanged runs),
    // the same numbering resolveConflict reads the choices by.
    val indexed = remember(file) {
        var hunk = 0
        file.parts.map { it to if (it is ConflictHunk) hunk++ else -1 }
    }
    // Keyed on the path, so another file opens at its top.
    val listState = remember(path) { LazyListState() }
    val total = file.hunks.size
    val chosen = (0 until total).count { it in choices }
    Column(modifier) {
        LazyColumn(Modifier.fillMaxWidth().weight(1f), listState) {
            items(indexed.size, HunkPaneIndexedKey({ index, _ -> index }, indexed), HunkPaneItemLookup(indexed)) { index ->
                HunkPaneItem(indexed, index, indexed, choices, enabled, oursLabel, theirsLabel, onChoices)
            }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("$chosen of $total conflicts chosen", "已选择 $chosen / $total 处冲突"),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            Spacer(Modifier.weight(1f))
            TextButton({ onSave(resolveConflict(file, choices)) }, enabled = enabled && chosen == total) {
                Text(t("Save resolution", "保存解决结果"))
            }
        }
    }
}

/**
 * An unchanged run between conflict blocks. Only the lines next to a block are shown: the first
 * run keeps its end, the last run its start, a run in between both.
 */
@Composable
internal fun SameBlock(lines: List<String>, first: Boolean, last: Boolean) {
    val head = if (first) emptyList() else lines.take(SameContext)
    val tail = if (last) emptyList() else lines.takeLast(SameContext)
    val hidden = lines.size - head.size - tail.size
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        if (hidden <= 0) lines.forEach { CodeLine(it, Palette.muted) }
        else {
            head.forEach { CodeLine(it, Palette.muted) }
            Text(
                t("⋯ $hidden unchanged lines", "⋯ $hidden 行未改动"),
                color = Palette.faint,
                fontSize = TypeScale.caption,
                modifier = Modifier.padding(vertical = 2.dp),
            )
            tail.forEach { CodeLine(it, Palette.muted) }
        }
    }
}

/**
 * One conflict block: a button per resolution and both sides' lines. The picked side is tinted;
 * picking the current choice again clears it.
 */
@Composable
internal fun HunkBlock(
    part: ConflictHunk,
    choice: Choice?,
    enabled: Boolean,
    oursLabel: String,
    theirsLabel: String,
    onChoice: (Choice?) -> Unit,
) {
    val shape = RoundedCornerShape(5.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            .border(1.dp, if (choice == null) Palette.modified else Palette.line, shape),
    ) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(
                Choice.OURS to oursLabel,
                Choice.THEIRS to theirsLabel,
                Choice.BOTH to t("Both", "两者都要"),
            ).forEach { (option, label) ->
                TextButton({ onChoice(if (option == choice) null else option) }, enabled = enabled) {
                    Text(label, color = if (option == choice) Palette.accent else Palette.ink, fontSize = TypeScale.small)
                }
            }
        }
        listOf(Choice.OURS to part.ours, Choice.THEIRS to part.theirs).forEach { (side, lines) ->
            val picked = choice == side || choice == Choice.BOTH
            Column(
                Modifier.fillMaxWidth()
                    .background(if (picked) Palette.accent.copy(alpha = 0.12f) else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 2.dp),
            ) {
                Text(if (side == Choice.OURS) oursLabel else theirsLabel, color = Palette.faint, fontSize = TypeScale.caption)
                // A dropped side reads faint once the other one is picked.
                lines.forEach { CodeLine(it, if (choice == null || picked) Palette.ink else Palette.faint) }
            }
        }
    }
}

/** Lines shown on each side of a block inside an unchanged run. */
private const val SameContext = 3

@Composable
private fun CodeLine(text: String, color: Color) {
    Text(text.trimEnd('\r'), color = color, fontSize = TypeScale.small, fontFamily = codeFont, softWrap = false, maxLines = 1)
}
