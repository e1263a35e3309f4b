/*
 * Maps the GitResult of a Git operation to a NetStatus and draws that status as a compact banner.
 * describe handles network operations given as a NetOp and can point to a follow-up NetOp such as
 * fetch, pull, abort or retry. describeAction handles other actions named only by their running
 * and done labels, so it offers fewer follow-ups. Both attach the raw output and lessons to
 * whichever status they pick, and NetBanner reads those fields to show a summary, an expandable
 * output panel and, in teaching mode, the commands behind the operation. Button presses go back to
 * the caller through onAction, onDismiss and onCancel; the banner runs no operation itself.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import obsavia.git.GitFailure
import obsavia.git.GitResult
import obsavia.git.errorSummary

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

/** Source of unique status ids. */
internal val statusIds = AtomicLong()

/**
 * Shared by the conflict branches of describe and describeAction. As a getter it is rebuilt on
 * every read rather than stored once.
 */
private val conflictHint: String
    get() = t(
        "Resolve them under “Resolve conflicts”, or abort to go back to where you were.",
        "到「解决冲突」里处理，或者放弃回到操作之前。",
    )

/**
 * The first form appends " failed" to the running label. The second drops a leading 正在 and appends
 * 失败, so a label without that prefix is kept whole.
 */
private fun failedTitle(running: String): String = t(
    "$running failed",
    running.removePrefix("正在") + "失败",
)

/**
 * Turns the result of a network operation into the status the banner shows,
 * including the suggested next step where there is one.
 */
fun describe(op: NetOp, result: GitResult): NetStatus {
    // Last non-blank line of the output.
    val lastLine = result.output.lineSequence().lastOrNull { it.isNotBlank() } ?: ""

    // There is no else branch, so the compiler requires every GitFailure value to be listed. A new
    // value must get its own branch here.
    val status = when (result.failure) {
        // The summary is the last non-blank output line. For example, "Fetching\nDone.\n\n" gives
        // "Done.". Only all-blank output falls back to the fixed success text.
        null -> NetStatus(
            title = op.done,
            detail = lastLine.ifBlank { t("Operation completed successfully.", "操作已成功完成。") },
            state = NetState.DONE,
        )

        // A rejection is read differently depending on whether the push was already forced.
        GitFailure.REJECTED ->
            if (op == NetOp.FORCE_PUSH) {
                // A refused force push offers only a fetch, so the banner never suggests forcing
                // again straight away.
                NetStatus(
                    title = t("Force push refused", "强制推送被拒绝"),
                    detail = t(
                        "The remote branch changed since your last fetch. Fetch and review it first.",
                        "远程分支在你上次获取之后又变了。先获取，看清楚再决定。",
                    ),
                    state = NetState.FAILED,
                    next = NetOp.FETCH,
                    nextLabel = t("Fetch", "获取"),
                )
            } else {
                // An ordinary rejection makes pulling the main suggestion and offers force push as
                // the second button.
                NetStatus(
                    title = t("Push rejected", "推送被拒绝"),
                    detail = t(
                        "The remote has commits you don't have. Pull first, then push. If you rewrote local history (amend, rebase), force push instead.",
                        "远程有你本地没有的新提交。先拉取，再推送；如果是你改写了本地历史（修改提交、变基），可以强制推送。",
                    ),
                    state = NetState.FAILED,
                    next = NetOp.PULL,
                    nextLabel = t("Pull first", "先拉取"),
                    alternative = NetOp.FORCE_PUSH,
                    alternativeLabel = t("Force push…", "强制推送…"),
                )
            }

        // The retry button reruns the same NetOp that failed.
        GitFailure.AUTH -> NetStatus(
            title = t("Authentication failed", "身份验证失败"),
            detail = t(
                "Authentication failed. Check your SSH key and ssh-agent, or your access token.",
                "验证失败。检查 SSH 密钥和 ssh-agent，或访问令牌。",
            ),
            state = NetState.FAILED,
            next = op,
            nextLabel = t("Retry", "重试"),
        )

        // Conflicts are a WARNING rather than a failure. The only offered step is aborting; the
        // detail points the user to the conflict view for resolving.
        GitFailure.CONFLICT -> NetStatus(
            title = t("Conflicts while pulling", "拉取时有冲突"),
            detail = conflictHint,
            state = NetState.WARNING,
            next = NetOp.ABORT,
            nextLabel = t("Abort", "放弃"),
        )

        // This branch and UNKNOWN use the whole output as the detail and offer no next step. The
        // banner clips detail to two lines, and the full text stays under "Show details".
        GitFailure.PAUSED -> NetStatus(
            title = t("Rebase paused", "变基已暂停"),
            detail = result.output,
            state = NetState.WARNING,
        )

        GitFailure.UNKNOWN -> NetStatus(
            title = t("Check repository state", "请核对仓库状态"),
            detail = result.output,
            state = NetState.WARNING,
        )

        // NOT_MERGED gets no special message for network operations. It is treated like any other
        // failure and offers a retry.
        GitFailure.NOT_MERGED, GitFailure.OTHER -> NetStatus(
            title = failedTitle(op.running),
            detail = errorSummary(result.output),
            state = NetState.FAILED,
            next = op,
            nextLabel = t("Retry", "重试"),
        )
    }

    // Every branch gets the full output and lessons this way, so details and Git commands are
    // available even when the detail is shortened.
    return status.copy(output = result.output, lessons = result.lessons)
}

/**
 * Turns the result of a non-network action into the status the banner shows.
 */
fun describeAction(running: String, done: String, result: GitResult): NetStatus {
    // This mirrors describe, but there is no NetOp to retry, so failures carry no retry step. The
    // else branch covers REJECTED, AUTH and OTHER.
    val status = when (result.failure) {
        // Unlike describe there is no fallback text. Blank output leaves the detail empty, and
        // NetBanner then shows only the title.
        null -> NetStatus(
            title = done,
            // Last non-blank line of the output.
            detail = result.output.lineSequence().lastOrNull { it.isNotBlank() } ?: "",
            state = NetState.DONE,
        )

        GitFailure.CONFLICT -> NetStatus(
            title = t("Conflicts", "有冲突"),
            detail = conflictHint,
            state = NetState.WARNING,
            next = NetOp.ABORT,
            nextLabel = t("Abort", "放弃"),
        )

        GitFailure.PAUSED -> NetStatus(
            title = t("Rebase paused", "变基已暂停"),
            detail = result.output,
            state = NetState.WARNING,
        )

        GitFailure.UNKNOWN -> NetStatus(
            title = t("Check repository state", "请核对仓库状态"),
            detail = result.output,
            state = NetState.WARNING,
        )

        // An unmerged branch is a WARNING with no next step. Forcing the delete is left to the
        // user through the branch menu.
        GitFailure.NOT_MERGED -> NetStatus(
            title = t("Not deleted", "没有删除"),
            detail = t(
                "This branch has commits that aren't merged anywhere else, and deleting it would lose them. If you're sure, right-click the branch and choose “Force delete…”.",
                "这个分支有还没合并到别处的提交，删除会丢掉它们。确定不要了，右键分支选「强制删除…」。",
            ),
            state = NetState.WARNING,
        )

        else -> NetStatus(
            title = failedTitle(running),
            detail = errorSummary(result.output),
            state = NetState.FAILED,
        )
    }

    // The output and lessons are attached the same way as in describe.
    return status.copy(output = result.output, lessons = result.lessons)
}

/**
 * Non-modal report of an operation's status. A successful one clears itself
 * after a few seconds unless hovered or opened; it can show and copy details
 * and offer the suggested next steps.
 */
@Composable
fun NetBanner(
    status: NetStatus,
    onAction: (NetOp) -> Unit,
    onDismiss: () -> Unit,
    onCancel: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Keyed on the whole status, so any new status collapses the details panel and resets the copy
    // label.
    var expanded by remember(status) { mutableStateOf(false) }
    var copied by remember(status) { mutableStateOf(false) }
    // Keyed only on the id, so an update that keeps the id keeps the lessons panel open or closed.
    // It starts open only when teaching mode is on and there is something to show.
    var lessonOpen by remember(status.id) {
        mutableStateOf(Settings.teachingMode && status.lessons.isNotEmpty())
    }
    val clipboard = LocalClipboardManager.current
    // While running, the banner has no Close button, no details row and no lessons section.
    val running = status.state == NetState.RUNNING

    // Each state has one accent color, used for the icon, title, tint and border.
    val color = when (status.state) {
        NetState.RUNNING -> Palette.link
        NetState.DONE -> Palette.added
        NetState.WARNING -> Palette.modified
        NetState.FAILED -> Palette.removed
    }

    // Only DONE dismisses itself. The keys restart the effect whenever hover or either panel
    // changes, so hovering cancels the pending dismissal. Leaving and closing the panels then
    // starts a fresh full 5 seconds rather than resuming the old timer.
    LaunchedEffect(status, hovered, expanded, lessonOpen) {
        if (status.state != NetState.DONE || hovered || expanded || lessonOpen) return@LaunchedEffect

        delay(5_000)
        onDismiss()
    }

    // Reverts the "Copied" label after 2 seconds. Copying again while it is still true does not
    // change the key, so the timer is not restarted.
    LaunchedEffect(copied) {
        if (!copied) return@LaunchedEffect
        delay(2_000)
        copied = false
    }

    // Falls back to the detail when there is no output, so the panel still has text to show.
    val details = status.output.ifBlank { status.detail }
    val banner = RoundedCornerShape(10.dp)
    // The opaque field background comes before the 10% tint, so the tint never lets content behind
    // the banner show through. The shadow comes before the clip so it is not cut off by the
    // rounded shape. The hoverable modifier feeds the hovered state that holds off auto-dismissal.
    Column(
        modifier.widthIn(max = 520.dp)
            .shadow(8.dp, banner)
            .clip(banner)
            .background(Palette.field)
            .background(color.copy(alpha = 0.10f))
            .border(1.dp, color.copy(alpha = 0.40f), banner)
            .hoverable(interaction)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The spinner is 16dp wide with a 10dp gap. That is where the 26dp start padding of
            // the rows below comes from, keeping them aligned with the title.
            if (running) {
                CircularProgressIndicator(
                    Modifier.padding(top = 2.dp).size(16.dp),
                    color = color,
                    strokeWidth = 2.dp,
                )
            } else {
                // Completion is a check and a problem is a triangle.
                val mark = if (status.state == NetState.DONE) {
                    Icons.Check
                } else {
                    "M12 3L2 21h20L12 3z M12 9v5 M12 17v.01"
                }
                Icon(mark, color, Modifier.padding(top = 2.dp))
            }

            // A polite live region lets accessibility services announce title and detail changes
            // without interrupting the user.
            Column(
                Modifier.weight(1f).semantics {
                    liveRegion = LiveRegionMode.Polite
                },
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    status.title,
                    color = color,
                    fontSize = TypeScale.body,
                    fontWeight = FontWeight.SemiBold,
                )
                // The detail is limited to two lines with an ellipsis; the full text is in the
                // details panel.
                if (status.detail.isNotBlank()) {
                    Text(
                        status.detail,
                        color = Palette.muted,
                        fontSize = TypeScale.small,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Suggested steps are handed to onAction; the caller decides how to run them.
            status.next?.let { next ->
                BannerButton(status.nextLabel) { onAction(next) }
            }
            status.alternative?.let { alternative ->
                BannerButton(status.alternativeLabel) { onAction(alternative) }
            }
            // Cancel needs all three conditions: running, cancellable and a handler from the
            // caller.
            if (running && status.cancellable && onCancel != null) {
                BannerButton(t("Cancel", "取消"), onCancel)
            }
            // Close is hidden while running, so a running banner can only be left by cancelling or
            // by the caller replacing the status.
            if (!running) {
                BannerButton(t("Close", "关闭"), onDismiss)
            }
        }

        // The details row is shown only once there is output or detail to reveal or copy.
        if (!running && details.isNotBlank()) {
            Row(
                Modifier.padding(start = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BannerButton(
                    if (expanded) t("Hide details", "收起详情")
                    else t("Show details", "查看详情")
                ) {
                    expanded = !expanded
                }
                // Copies the title, detail and output, skipping blanks and repeats. For PAUSED,
                // where detail equals output, the text therefore appears once: title, a blank
                // line, then output.
                BannerButton(if (copied) t("Copied", "已复制") else t("Copy details", "复制详情")) {
                    clipboard.setText(
                        AnnotatedString(
                            listOf(status.title, status.detail, status.output)
                                .filter { it.isNotBlank() }
                                .distinct()
                                .joinToString("\n\n")
                        )
                    )
                    copied = true
                }
            }
        }

        // The panel is capped at 180dp and scrolls. The background is set before the scroll so it
        // stays fixed, and the padding after the scroll sits inside the scrolled content.
        if (expanded) {
            SelectionContainer {
                Text(
                    details,
                    Modifier.fillMaxWidth()
                        .heightIn(max = 180.dp)
                        .background(
                            Palette.field,
                            RoundedCornerShape(5.dp),
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                    color = Palette.ink,
                    fontSize = TypeScale.small,
                    fontFamily = codeFont,
                )
            }
        }

        // Needs both teaching mode and at least one lesson. When teaching mode is off the section
        // is hidden, whatever lessonOpen holds.
        if (!running && Settings.teachingMode && status.lessons.isNotEmpty()) {
            Row(
                Modifier.padding(start = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BannerButton(
                    if (lessonOpen) t("Hide Git commands", "收起 Git 命令")
                    else t("Learn Git commands", "查看 Git 命令")
                ) {
                    lessonOpen = !lessonOpen
                }
                // Each lesson is written as its command line, when there is one, followed by "# "
                // and the explanation. Lessons are separated by blank lines. For example, "git
                // fetch" with the note "Gets new commits" becomes "git fetch\n# Gets new commits".
                // This copy does not touch the copied label.
                BannerButton(t("Copy commands and notes", "复制命令和说明")) {
                    clipboard.setText(
                        AnnotatedString(
                            status.lessons.joinToString("\n\n") { lesson ->
                                listOfNotNull(
                                    lesson.command,
                                    "# " + lesson.explanation,
                                ).joinToString("\n")
                            }
                        )
                    )
                }
            }

            // Capped at 210dp and scrolls, so a long command list cannot push the banner off
            // screen.
            if (lessonOpen) {
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = 210.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 26.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        t(
                            "Commands requested by this operation. Credentials are redacted; a failed command may not have completed.",
                            "本次操作请求执行的命令。凭证已隐藏；失败的命令可能未执行完成。"
                        ),
                        color = Palette.muted,
                        fontSize = TypeScale.small,
                    )
                    // Each lesson has its own SelectionContainer, so a selection stays within one
                    // command and its note.
                    status.lessons.forEach { lesson ->
                        SelectionContainer {
                            Column(verticalArrangement = Arrangement.Top) {
                                lesson.command?.let {
                                    Text(
                                        it,
                                        color = Palette.ink,
                                        fontSize = TypeScale.small,
                                        fontFamily = codeFont,
                                    )
                                }
                                Text(
                                    lesson.explanation,
                                    color = Palette.muted,
                                    fontSize = TypeScale.small,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A text-only bordered button used for every action in the banner. maxLines = 1 keeps it on one
 * line.
 */
@Composable
private fun BannerButton(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(5.dp)
    // The clip comes before clickable, so the click area and its feedback follow the rounded
    // corners.
    Text(
        label,
        Modifier.clip(shape)
            .border(1.dp, Palette.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Palette.ink,
        fontSize = TypeScale.small,
        maxLines = 1,
    )
}
