package obsavia.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.ComparisonSession
import obsavia.git.FileChange
import obsavia.logic.SourceDiff
import obsavia.logic.parseDiffLines
import obsavia.ui.GitMenuPopup
import obsavia.ui.MenuItem
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.t
import obsavia.ui.history.DiffMode
import obsavia.ui.history.Loaded
import obsavia.ui.history.Message

// Body of the comparison view: the commit list pane, the header with the
// endpoint and mode switches, and the file diff pane.
@Composable
private fun ComparisonContents(
    session: ComparisonSession,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier
) {
    // Endpoint mode starts on only when there are no common ancestors; the mode switch below is
    // then hidden, so that is the only mode.
    var endpoints by remember { mutableStateOf(session.bases.isEmpty()) }
    // singleOrNull preselects the base only when there is exactly one; with none or several it
    // stays null until the user picks one.
    var baseOid by remember { mutableStateOf(session.bases.singleOrNull()) }
    var choosingBase by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }
    // These copies key the remembered selection below, so a new mode or base clears the chosen
    // file.
    val useEndpoints = endpoints
    val base = baseOid
    // The selected file resets whenever the comparison base changes.
    var selected by remember(useEndpoints, base) { mutableStateOf<FileChange?>(null) }
    val target = session.request.rightLabel
    val source = session.request.leftLabel
    Row(
        modifier,
        verticalAlignment = Alignment.Top
    ) {
        CompareCommits(session, onOpenCommit, Modifier.width(380.dp).fillMaxHeight())
        VerticalDivider()
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().height(36.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = if (endpoints) "$source → $target" else t("Common ancestor → $target", "共同祖先 → $target"),
                    modifier = Modifier.weight(1f),
                    color = Palette.muted,
                    fontSize = TypeScale.small,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                // The base picker appears only with several ancestors; once a base is chosen the
                // button shows its first seven characters.
                if (!endpoints && session.bases.size > 1) {
                    TextButton({ choosingBase = true }) {
                        Text(
                            baseOid?.take(7) ?: t("Choose common ancestor…", "选择共同祖先…"),
                            fontSize = TypeScale.small
                        )
                    }
                }
                // Without a common ancestor the ancestor mode has nothing to diff from, so the
                // switch is left out.
                if (session.bases.isNotEmpty()) Segmented(
                    listOf(
                        false to t("From common ancestor", "从共同祖先"),
                        true to t("Endpoints", "直接比较两端")
                    ),
                    endpoints
                ) { endpoints = it }
                // Mode is not part of any load key, so switching between Unified and Split redraws
                // the diff without loading it again.
                Segmented(
                    listOf(
                        DiffMode.Unified to t("Unified", "统一"),
                        DiffMode.Split to t("Split", "并排")
                    ),
                    mode
                ) { mode = it }
            }
            // Picking an entry sets the base, and the file list then reloads for it.
            if (choosingBase) GitMenuPopup(
                session.bases.map { oid -> MenuItem(oid) { baseOid = oid } },
                { choosingBase = false }
            )
            HorizontalDivider()
            val panel = Modifier.fillMaxWidth().weight(1f)
            // With several ancestors and none chosen, the file list waits. Otherwise the Triple is
            // the load key, so files reload when the session, endpoint flag or base changes.
            if (!endpoints && baseOid == null && session.bases.isNotEmpty()) Message(t("Several common ancestors: choose one to compare files", "有多个共同祖先，请选择一个再比较文件"), panel)
            else Loaded(Triple(session, endpoints, baseOid), panel, { session.files(endpoints, baseOid) }) { files ->
                val item = selected ?: files.firstOrNull()
                // With nothing clicked, the first file is shown, so a diff appears without a
                // click.
                Row(panel) {
                    Column(Modifier.width(300.dp).fillMaxHeight()) {
                        Row(
                            Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Totals add the per-file counts: files with +3 −1 and +2 −0 show +5
                            // −1.
                            Text(t(countOf(files.size, "file"), "${files.size} 个文件"), modifier = Modifier.weight(1f), color = Palette.muted, fontSize = TypeScale.small)
                            Text("+${files.sumOf { it.additions }}", color = Palette.added, fontSize = TypeScale.small)
                            Text("−${files.sumOf { it.deletions }}", color = Palette.removed, fontSize = TypeScale.small)
                        }
                        HorizontalDivider()
                        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                            items(files) { file ->
                                val active = file == item
                                Row(
                                    Modifier.fillMaxWidth().height(28.dp)
                                        .background(if (active) Palette.selected else Palette.panel)
                                        .clickable { selected = file }
                                        .padding(horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The middle ellipsis keeps both the leading folders and the
                                    // file name visible in long paths.
                                    Text(
                                        file.path,
                                        modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand),
                                        color = Palette.text,
                                        fontSize = TypeScale.body,
                                        overflow = TextOverflow.MiddleEllipsis, softWrap = false, maxLines = 1
                                    )
                                    Text("+${file.additions}", color = Palette.added, fontSize = TypeScale.small)
                                    Text("−${file.deletions}", color = Palette.removed, fontSize = TypeScale.small)
                                }
                            }
                        }
                    }
                    VerticalDivider()
                    val diff = Modifier.weight(1f).fillMaxHeight()
                    // The item can only be null here when the file list is empty.
                    if (item == null) Message(t("No file differences", "没有文件差异"), diff)
                    else Loaded(session to item, diff, { SourceDiff(parseDiffLines(session.diff(item)), session.sources(item)) }) { parsed ->
                        DiffPane(parsed, mode, diff, true)
                    }
                }
            }
        }
    }
}
