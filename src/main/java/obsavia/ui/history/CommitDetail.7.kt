package obsavia.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind
import obsavia.logic.SourceDiff
import obsavia.logic.diffSources
import obsavia.logic.parseDiffLines
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont

/** Width of each line-number gutter. */
private val NumberColumn = 44.dp

/** One right-aligned line number (blank when absent). Not selectable. */
@Composable
fun LineNumber(no: Int?) {
    // DisableSelection keeps the gutter numbers out of any text copied from a surrounding
    // selection.
    DisableSelection {
        // A missing number still fills the fixed 44dp column, so code stays aligned whether a row
        // has a number or not.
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
    // Empty content is drawn as a single space. With softWrap off and maxLines = 1, long lines are
    // clipped rather than reflowed.
    Text(
        if (text.isEmpty()) " " else text, modifier, color = color,
        fontSize = TypeScale.small, fontFamily = codeFont, lineHeight = 18.sp,
        softWrap = false, maxLines = 1,
    )
}

/** Foreground color and (faint) background tint for a diff line. */
private fun DiffLine.colors(): Pair<Color, Color> = when (kind) {
    // Each tint is its foreground color at about 10% alpha. Context lines get no tint.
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
    // The parsed lines and the sources come from one loader block, so DiffBody receives both
    // together.
    Loaded(file, modifier, { SourceDiff(parseDiffLines(repo.diffText(file)), diffSources(repo, file)) }) { diff ->
        DiffBody(diff.lines, mode, modifier, sources = diff.sources)
    }
}
