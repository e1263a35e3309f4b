package obsavia.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import obsavia.git.BlameLine
import obsavia.git.TraceLocation
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.history.CodeText
import obsavia.ui.history.LineNumber

/** One row of blame output in the trace view: the short hash and author are
 * shown only on the first row of each commit group, rows that are picked or
 * inside `current`'s line range are highlighted, and clicking a row (while not
 * busy) picks it. */
@Composable
internal fun LazyItemScope.TraceLineItem(
    line: BlameLine,
    lines: List<BlameLine>,
    current: TraceLocation,
    picked: MutableState<BlameLine?>,
    busy: MutableState<Boolean>,
    index: Int,
) {
    // Groups are runs of adjacent rows with the same commit, so index must be this line's position
    // in lines.
    val isFirstInGroup = index == 0 || lines[index - 1].commitId != line.commitId
    val inCurrent = current.firstLine > 0 && line.lineNo in current.firstLine..current.lastLine
    val isPicked = picked.value == line
    // The click lambda is remembered per picked and line, so it is rebuilt only when either
    // changes.
    Row(
        Modifier.fillMaxWidth().height(22.dp)
            .background(if (isPicked || inCurrent) Palette.raised else Palette.panel)
            .clickable(enabled = !busy.value, onClick = remember(picked, line) { { picked.value = line } }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Rows after the first in a group still get an empty 220dp cell, which keeps the line
        // numbers and code aligned. Ids shorter than seven characters are shown whole.
        Text(
            if (isFirstInGroup) "${line.commitId.take(7)} ${line.author}" else "",
            Modifier.width(220.dp).padding(start = 12.dp), color = Palette.link,
            fontSize = TypeScale.small, fontFamily = codeFont,
        )
        LineNumber(line.lineNo)
        CodeText(line.text, Palette.ink)
    }
}
