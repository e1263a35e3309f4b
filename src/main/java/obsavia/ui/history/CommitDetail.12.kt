package obsavia.ui.history

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.logic.SyntaxKind
import obsavia.logic.SyntaxLine
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.t

@Composable
private fun HistoryContent(
    repo: GitRepo,
    commit: CommitInfo,
    file: FileChange,
    onOpenCommit: (String) -> Unit,
    onShowFileHistory: (String) -> Unit,
    modifier: Modifier,
) {
    Loaded(
        file to commit.id,
        modifier,
        remember(repo, commit, file) { { repo.fileHistory(commit.id, file.path) } }
    ) { history: List<CommitInfo> ->
        if (history.isEmpty()) {
            Message(
                t(
                    "No history for this file in this commit",
                    "这个提交里没有这个文件的历史"
                ), modifier
            )
        } else {
            val listState = rememberLazyListState()
            // One shared timestamp gives every row the same reference time.
            val now = rememberNowSeconds()
            Box(modifier, contentAlignment = Alignment.TopStart) {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // This fixed key must never equal a commit id used as a row key below.
                    item(key = "show-in-graph") {
                        showInGraphItem(
                            onShowFileHistory = onShowFileHistory,
                            file = file
                        )
                    }
                    items(
                        history,
                        key = { entry -> entry.id }
                    ) { entry ->
                        historyItem(
                            entry = entry,
                            commit = commit,
                            onOpenCommit = onOpenCommit,
                            now = now
                        )
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter2(listState),
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun DiffCodeText(
    code: String,
    color: Color,
    syntax: SyntaxLine?,
    modifier: Modifier = Modifier
) {
    // Dropping a CRLF's trailing carriage return lets the text compare equal to the highlighted
    // line and keeps the return out of the rendered text.
    val clean = code.removeSuffix("\r")
    // The line is followed by an explicit '\n'; syntax colours apply only
    // when the highlighted line matches the shown text.
    val annotated = buildAnnotatedString {
        append(clean)
        append('\n')
        val line = syntax
        // Token offsets index into clean, which starts the string, so they stay valid even though
        // a newline follows; a mismatched line keeps its offsets from styling the wrong text.
        if (line != null && line.text == clean) {
            line.tokens.forEach { token ->
                val tokenColor = when (token.kind) {
                    SyntaxKind.KEYWORD -> Palette.copied
                    SyntaxKind.STRING -> Palette.added
                    SyntaxKind.COMMENT -> Palette.faint
                    SyntaxKind.NUMBER -> Palette.modified
                }
                addStyle(SpanStyle(color = tokenColor), token.start, token.end)
            }
        }
    }
    val paintedColor = when {
        // A matched line paints its base text in ink so token colours stand out; otherwise the
        // caller's colour applies.
        syntax != null && syntax.text == clean -> Palette.ink
        else -> color
    }
    // Single-line, no-wrap mono text with an 18.sp line height.
    Text(
        text = annotated,
        modifier = modifier,
        color = paintedColor,
        fontSize = TypeScale.small,
        fontFamily = codeFont,
        lineHeight = 18.sp,
        softWrap = false,
        maxLines = 1,
    )
}
