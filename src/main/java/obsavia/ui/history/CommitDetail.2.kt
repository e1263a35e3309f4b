package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.t
import kotlin.Result

// Lays out the file-count header, the parent selector for merge commits and the list of changed files.
@Composable
private fun ChangedFiles(
    commit: CommitInfo, parentIndex: Int, onParent: (Int) -> Unit,
    changes: Result<List<FileChange>>?, selected: FileChange?, onSelect: (FileChange) -> Unit,
    modifier: Modifier,
) {
    // A null changes means still loading; a Result holds either the file list or the load error,
    // never both.
    val list = changes?.getOrNull()
    val error = changes?.exceptionOrNull()
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows 0 files both while loading and after an error.
            Text(t(countOf(list?.size ?: 0, "file"), "${list?.size ?: 0} 个文件"), color = Palette.muted, fontSize = TypeScale.small, modifier = Modifier.weight(1f))
            if (list != null) {
                Text("+" + list.sumOf { it.additions }.toString(), color = Palette.added, fontSize = TypeScale.small)
                Text("−" + list.sumOf { it.deletions }.toString(), color = Palette.removed, fontSize = TypeScale.small)
            }
        }
        HorizontalDivider()
        // The parent selector appears only for merge commits; parentIndex indexes commit.parents.
        if (commit.parents.size > 1) {
            Row(
                Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(t("Compare", "对比"), color = Palette.muted, fontSize = TypeScale.small)
                Segmented(
                    options = commit.parents.mapIndexed { i, p -> i to t("Parent ${i + 1} · ${p.take(7)}", "父 ${i + 1} · ${p.take(7)}") },
                    selected = parentIndex, onSelect = onParent,
                )
            }
            HorizontalDivider()
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The error check must come first: a failed Result also yields a null list, so testing
            // list == null first would show "Loading…" forever after a failure.
            when {
                // An exception with no message renders as an empty red row.
                error != null -> item { Text(error.message.orEmpty(), color = Palette.danger, fontSize = TypeScale.small, modifier = Modifier.padding(12.dp)) }
                list == null -> item { Text(t("Loading…", "加载中…"), color = Palette.textDim, fontSize = TypeScale.small, modifier = Modifier.padding(12.dp)) }
                else -> items(list, key = { it.path }) { change ->
                    val isSel = change === selected
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(change) }
                            .background(if (isSel) Palette.surfaceHigh else Color.Transparent)
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Box(Modifier.size(7.dp).background(change.status.color()))
                        Text(change.displayPath, color = if (isSel) Palette.text else Palette.textDim, fontSize = TypeScale.micro,
                            fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text(change.status.label, color = change.status.color(), fontSize = TypeScale.micro)
                        if (change.binary) Text(t("bin", "二进制"), color = Palette.muted, fontSize = TypeScale.micro)
                    }
                }
            }
        }
    }
}
