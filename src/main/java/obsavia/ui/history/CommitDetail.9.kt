package obsavia.ui.history

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.logic.DiffLine
import obsavia.logic.DiffSyntax
import obsavia.ui.changes.DiffSelection

// Unified diff view: the diff lines go into a selectable code list that is
// sized to the longest line, with old and new line numbers in front.
@Composable
fun UnifiedDiff(
  lines: List<DiffLine>,
  modifier: Modifier,
  selection: DiffSelection? = null,
  syntax: DiffSyntax? = null,
) {
  // Lines must not be empty, because maxOf throws on an empty list. The scan reruns only when
  // lines changes.
  val longest = remember(lines) { lines.maxOf { it.text.length } }
  SelectionContainer(modifier) {
    // Two number columns plus 14.dp of gap: 38 * 2 + 14 = 90.dp.
    CodeList(
      longest = longest,
      numberWidth = NumberColumn * 2 + 14.dp,
      modifier = Modifier.fillMaxSize(),
    ) {
      items(lines) { line ->
        Row(Modifier.fillMaxWidth().codeRowBg(selection?.mark(line))) {
          // Either number may be null and is passed on as null.
          CodeNumbers(line.oldNo?.toString(), line.newNo?.toString(), NumberColumn)
          // One unwrapped line per row, so the longest text sets the width.
          Text(
            styledCode(line.text, syntax),
            softWrap = false,
            maxLines = 1,
            style = AppType.Mono,
            color = lineInk(line),
          )
        }
      }
    }
  }
}

private val NumberColumn = 38.dp
