package obsavia.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.CompareRequest
import obsavia.git.ComparisonSession
import obsavia.git.RefTarget
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.IconButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.history.Message
import obsavia.ui.hoverRow
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Composable
fun ComparisonView(
    directory: File,
    request: CompareRequest,
    refs: List<RefTarget>,
    onRequest: (CompareRequest) -> Unit,
    onOpenCommit: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Load the comparison on IO; keyed on (directory, request, refs) so any change
    // re-runs the load. The opened session is kept until the effect leaves and is
    // released in `finally`, even when the effect is cancelled.
    var loaded by remember(directory, request, refs) {
        // Keyed like the effect so a change of inputs resets the state to null and shows the
        // loading line, never the previous session, which the old effect is about to close.
        mutableStateOf<Result<ComparisonSession>?>(null)
    }
    LaunchedEffect(directory, request, refs) {
        // Held outside the IO block so `finally` can close a session that finished opening even if
        // cancellation arrives before it is published.
        var owned: ComparisonSession? = null
        try {
            withContext(Dispatchers.IO) {
                owned = loadComparison(directory, request)
            }
            // `owned` is a captured var, so it cannot be smart-cast; after a normal return from
            // the IO block it is set.
            loaded = Result.success(checkNotNull(owned))
            // Keeps the session open while it is on screen; it is released only when the keys
            // change or the view leaves composition.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load is never recorded as a failure.
            throw e
        } catch (e: Exception) {
            loaded = Result.failure(e)
        } finally {
            // The coroutine is already cancelled here; without NonCancellable this withContext
            // would throw at once and `close` would be skipped.
            withContext(NonCancellable + Dispatchers.IO) {
                owned?.close()
            }
        }
    }
    val session = loaded?.getOrNull()

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header bar with a bottom divider.
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "All commits" in muted text after a left chevron; clicking it closes the comparison.
            Row(
                Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .hoverRow()
                    .clickable(onClick = onClose)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("M15 18l-6-6 6-6", tint = Palette.muted, size = 12.dp, strokeWidth = 2.5f)
                Text(t("All commits", "所有提交"), fontSize = TypeScale.small, color = Palette.muted)
            }
            Text(t("Compare", "比较"), fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
            RefPill(request.rightLabel, primary = true)
            Text("…", fontSize = TypeScale.body, color = Palette.faint)
            RefPill(request.leftLabel, primary = false)
            // Icon-only swap button; the hint explains the action on hover.
            Hint(t("Swap direction", "交换方向")) {
                IconButton(
                    path = "M7 4L3 8l4 4 M3 8h14 M17 20l4-4-4-4 M21 16H7",
                    onClick = {
                        onRequest(CompareRequest(request.right, request.left, request.rightLabel, request.leftLabel, request.generation + 1))
                    },
                )
            }
            Spacer(Modifier.weight(1f))
            // Once loaded, show a sha chip (single base), a count (criss-cross),
            // or "No common ancestor" (count==0).
            if (session != null) {
                when (session.bases.size) {
                    0 -> Text(
                        t("No common ancestor", "没有共同祖先"),
                        fontSize = TypeScale.small,
                        color = Palette.modified,
                    )
                    1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t("Common ancestor ", "共同祖先 "), fontSize = TypeScale.small, color = Palette.muted)
                        // Shows the first 7 characters, but a click passes the full sha.
                        val base = session.bases.single()
                        Text(
                            base.take(7), fontSize = TypeScale.small, color = Palette.link,
                            fontFamily = codeFont,
                            modifier = Modifier.clip(RoundedCornerShape(3.dp))
                                .clickable { onOpenCommit(base) }
                                .padding(horizontal = 2.dp),
                        )
                    }
                    else -> Text(
                        t("${session.bases.size} common ancestors", "${session.bases.size} 个共同祖先"),
                        fontSize = TypeScale.small,
                        color = Palette.modified,
                    )
                }
            }
        }
        HorizontalDivider()

        // Body: a loading line until the load resolves; on failure the error message
        // with both endpoints named.
        val result = loaded
        when {
            result == null -> Message(
                t("Resolving comparison…", "正在解析比较…"),
                Modifier.weight(1f).fillMaxWidth(),
            )
            result.isFailure -> Message(
                t(
                    "Couldn't compare ${request.rightLabel} with ${request.leftLabel}: ${result.exceptionOrNull()?.message}. The branch may have been deleted or renamed.",
                    "无法比较 ${request.rightLabel} 和 ${request.leftLabel}：${result.exceptionOrNull()?.message}，分支可能已被删除或改名。",
                ),
                Modifier.weight(1f).fillMaxWidth(),
            )
            else -> key(result.getOrThrow()) {
                ComparisonContents(result.getOrThrow(), onOpenCommit, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
