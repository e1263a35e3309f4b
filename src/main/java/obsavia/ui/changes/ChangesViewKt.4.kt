package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.ui.CommandRegistry
import obsavia.ui.CommitDraft
import obsavia.ui.Hint
import obsavia.ui.LocalCommands
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.t
import obsavia.ui.textInputFocus
import obsavia.ui.uiFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Commit message editor with the amend toggle, the commit button and the "commit only checked files" action.
@Composable private fun CommitBox(
    cli: GitCli,
    branch: String?,
    stagedCount: Int,
    checkedCount: Int,
    enabled: Boolean,
    draft: CommitDraft,
    onAi: (() -> Unit)?,
    onCommit: (message: String, amend: Boolean, done: () -> Unit) -> Unit,
    onCommitChecked: (message: String, done: () -> Unit) -> Unit,
) {
    // Both values read and write through the draft, so the message and amend flag persist in the
    // draft object rather than in local composable state.
    var message: String by draft::message
    var amend: Boolean by draft::amend
    val s: CoroutineScope = rememberCoroutineScope()
    val registry: CommandRegistry = LocalCommands.current
    // Amending may go ahead with zero staged files, because it can rewrite only the message. A
    // plain commit needs at least one staged file. A blank message blocks both.
    val canCommit: Boolean = enabled && message.isNotBlank() && (amend || stagedCount > 0)
    Column(
        modifier = Modifier.fillMaxWidth().background(Palette.rail).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = t("Commit message", "提交说明"),
                modifier = Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            Row(
                modifier = Modifier.clickable(enabled = enabled, onClick = {
                    amend = !amend
                    if (amend) {
                        // Turning amend on fills the editor with the last commit's message. If
                        // that lookup fails, the current text stays. Turning amend off does not
                        // bring back the earlier text.
                        s.launch {
                            message = cli.lastCommitMessage().getOrNull() ?: return@launch
                        }
                    }
                }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    modifier = Modifier.size(12.dp).background(
                        color = if (amend) Palette.accent else Palette.field,
                        shape = RoundedCornerShape(3.dp)
                    ).border(1.dp, Palette.line, RoundedCornerShape(3.dp)),
                )
                Text(t("Amend last commit", "修改上一次提交"), color = Palette.muted, fontSize = TypeScale.small)
            }
        }
        BasicTextField(
            value = message,
            onValueChange = { message = it },
            modifier = Modifier.fillMaxWidth().height(110.dp).textInputFocus().onPreviewKeyEvent { ev ->
                // Cmd/Ctrl+Enter commits; the key is consumed on both down and up.
                if (ev.key == Key.Enter && (ev.isMetaPressed || ev.isCtrlPressed)) {
                    // The commit runs only on key-down. Without this check, the key-up would
                    // trigger a second commit.
                    if (ev.type == KeyEventType.KeyDown) {
                        commit(
                            canCommit = canCommit,
                            registry = registry,
                            onCommit = onCommit,
                            messageDelegate = draft,
                            amendDelegate = draft,
                        )
                    }
                    // Returning true also stops the text field from inserting a newline for
                    // Cmd/Ctrl+Enter.
                    true
                } else false
            }.background(Palette.ground, RoundedCornerShape(5.dp)).border(1.dp, Palette.line, RoundedCornerShape(5.dp))
                .padding(8.dp),
            enabled = enabled,
            textStyle = TextStyle(
                color = Palette.ink,
                fontSize = TypeScale.body,
                fontFamily = uiFont
            ),
            cursorBrush = SolidColor(Palette.accent),
        )
        if (onAi != null) {
            // This button needs staged changes, matching the plain commit rule. It ignores amend
            // and the message text.
            TextButton(onClick = onAi, enabled = enabled && stagedCount > 0) {
                Text(t("Write with AI", "AI 生成"))
            }
        }
        // A null branch is labelled HEAD in the button text.
        val branchName: String = branch ?: t("HEAD", "当前提交")
        // In amend mode the file count is left out, since an amend can proceed with nothing
        // staged.
        val buttonText: String = if (amend) t("Amend last commit", "修改上一次提交") else t(
            "Commit to $branchName · ${countOf(stagedCount, "file")}",
            "提交到 $branchName · $stagedCount 个文件"
        )
        Text(
            text = buttonText,
            modifier = Modifier.fillMaxWidth().alpha(if (canCommit) 1f else 0.45f).clip(RoundedCornerShape(5.dp))
                .background(Palette.accent).clickable(enabled = canCommit, onClick = {
                    commit(
                        canCommit = canCommit,
                        registry = registry,
                        onCommit = onCommit,
                        messageDelegate = draft,
                        amendDelegate = draft,
                    )
                }).padding(vertical = 6.dp),
            color = Palette.onAccent,
            fontSize = TypeScale.body,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        // Committing only checked files is offered just outside amend mode and only when something
        // is checked.
        if (checkedCount > 0 && !amend) {
            // Unlike canCommit, this does not depend on the staged count, because checked files
            // are committed from disk.
            val canCommitChecked: Boolean = enabled && message.isNotBlank()
            Hint(
                t(
                    "Commits these files as they are on disk, without staging them. Staged changes in other files stay staged.",
                    "按磁盘上的内容直接提交这些文件，不经过暂存区；其他文件已暂存的改动留在暂存区。"
                )
            ) {
                Text(
                    text = t("Commit only the ${countOf(checkedCount, "checked file")}",
                        "只提交勾选的 $checkedCount 个文件"),
                    modifier = Modifier.fillMaxWidth().alpha(if (canCommitChecked) 1f else 0.45f)
                        .clip(RoundedCornerShape(5.dp))
                        .border(1.dp, Palette.line, RoundedCornerShape(5.dp))
                        .hoverRow()
                        .clickable(enabled = canCommitChecked, role = Role.Button) {
                            // The message is sent trimmed. The editor is cleared only when
                            // onCommitChecked calls the done callback.
                            onCommitChecked(message.trim()) { message = "" }
                        }.padding(vertical = 5.dp),
                    color = Palette.ink,
                    fontSize = TypeScale.body,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
