package obsavia.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.ui.Avatar
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.t

/** 提交头区：标题、正文、作者/日期/父提交/提交者、复制哈希。 */
@Composable
private fun CommitHeader(commit: CommitInfo, onOpenCommit: (String) -> Unit) {
    // Body is everything after the first blank line, with blank-line runs collapsed to one
    // newline: "Fix\n\nA\n\n\nB" gives "A\nB". A message with no blank line yields "", so only the
    // title shows.
    val body = commit.fullMessage.trim().substringAfter("\n\n", "").trim().replace(Regex("\n\\s*\n"), "\n")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets this column take the leftover width, so CopyHash keeps its own size at
        // the right edge.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // Only the title and body are selectable; the metadata row below stays outside so
            // parent hash clicks are not taken over by selection.
            SelectionContainer {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // 标题限 2 行
                    Text(
                        commit.shortMessage,
                        fontSize = TypeScale.heading,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // Skipping the empty body also skips its 4.dp top gap.
                    if (body.isNotEmpty()) {
                        Text(
                            body,
                            color = Palette.muted,
                            fontSize = TypeScale.small,
                            modifier = Modifier.padding(top = 4.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(commit.author)
                    Text("${commit.author} <${commit.email}>", color = Palette.muted, fontSize = TypeScale.small, maxLines = 1)
                }
                Text(formatTime(commit.timeSeconds), color = Palette.muted, fontSize = TypeScale.small, maxLines = 1)
                // With no parents the whole "Parents" label is left out rather than shown with
                // nothing after it.
                if (commit.parents.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Text(t("Parents", "父提交"), color = Palette.muted, fontSize = TypeScale.small)
                        // 点父提交哈希跳到该提交
                        for (parent in commit.parents) {
                            // Only seven characters are shown; the click still passes the full
                            // hash.
                            Text(parent.take(7),
                                fontFamily = codeFont, fontSize = TypeScale.small,
                                color = Palette.link,
                                modifier = Modifier.clickable { onOpenCommit(parent) })
                        }
                    }
                }
            }
            // 单独提交时补一行提交者与提交时间（提交者与作者相同则只显示时间）
            if (commit.committedSeparately) {
                // `who` ends with a space when set, so both forms read cleanly before "·".
                val who = if (commit.committer == commit.author && commit.committerEmail == commit.email) ""
                          else "${commit.committer} <${commit.committerEmail}> "
                Text(
                    t("Committed by $who· ${formatTime(commit.commitTimeSeconds)}",
                      "提交者 $who· ${formatTime(commit.commitTimeSeconds)}"),
                    color = Palette.faint, fontSize = TypeScale.small,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        CopyHash(commit)
    }
}
