/*
 * Builds a Compose confirmation dialog for merge, rebase, cherry-pick and reset operations, plus
 * helpers that produce a short target label and a running/done title pair. The dialog keeps the
 * chosen reset mode and mainline parent as local state. Whenever either changes, it asks GitCli on
 * the IO dispatcher to plan the operation, then shows the plan's facts or the error that stopped
 * planning. The confirm button is enabled only once a plan exists and passes that plan to
 * onExecute. While busy, the dialog ignores dismissal and disables cancel, confirm and the
 * reset-mode rows.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import obsavia.git.FactTone
import obsavia.git.GitCli
import obsavia.git.OperationIntent
import obsavia.git.OperationPlan
import obsavia.git.PreviewKind
import obsavia.git.ResetMode
import obsavia.git.planOperation

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Short label for a ref or commit: full hashes shortened, ref prefixes stripped. */
fun targetLabel(target: String): String =
    if (target.matches(Regex("[0-9a-f]{40}"))) target.take(7)
    else target.removePrefix("refs/heads/").removePrefix("refs/remotes/").removePrefix("refs/tags/")

/** Action-word title pair (running / done). */
fun operationTitles(intent: OperationIntent): Pair<String, String> = when (intent.kind) {
    // Returns a pair of the in-progress title and the finished title, chosen only by intent.kind,
    // so every PreviewKind must have a branch here.
    PreviewKind.MERGE -> t("Merging", "正在合并") to t("Merged", "已合并")
    PreviewKind.REBASE -> t("Rebasing", "正在变基") to t("Rebased", "已变基")
    PreviewKind.CHERRY_PICK -> t("Cherry-picking", "正在 Cherry-pick") to t("Cherry-picked", "已 Cherry-pick")
    PreviewKind.RESET -> t("Resetting", "正在重置") to t("Reset", "已重置")
}

/**
 * Confirmation for a branch operation. The plan is computed off the main
 * thread and recomputed whenever the reset mode or mainline parent changes.
 */
@Composable
fun OperationConfirmDialog(
    cli: GitCli,
    intent: OperationIntent,
    currentBranch: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onExecute: (OperationPlan) -> Unit,
) {
    // Keyed on intent, so a new intent restarts mode and mainline from that intent's own values
    // instead of carrying over the previous choice.
    var mode by remember(intent) { mutableStateOf(intent.mode) }
    var mainline by remember(intent) { mutableStateOf(intent.mainline) }
    // Keyed on intent, mode and mainline, so any change resets data to null. The dialog then shows
    // "Checking…" and keeps confirm disabled until the new plan arrives, which stops the plan for
    // the previous mode from being executed.
    var data by remember(intent, mode, mainline) {
        mutableStateOf<Result<OperationPlan>?>(null)
    }

    // Changing any key cancels the running effect and starts a new one. runInterruptible turns
    // that cancellation into an interrupt of the blocking planOperation call.
    LaunchedEffect(cli, intent, mode, mainline) {
        data = try {
            Result.success(
                runInterruptible(Dispatchers.IO) {
                    // The dialog's current mode and mainline override the values carried in the
                    // intent, so the plan always matches what the user has selected.
                    cli.planOperation(intent.copy(mode = mode, mainline = mainline))
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so that a restart, or the dialog leaving composition, ends the coroutine
            // instead of storing a failure Result.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failure, shown in the facts box in the removed colour,
            // and leaves confirm disabled.
            Result.failure(e)
        }
    }

    // Null both while planning and after a failure; later checks rely on this to hide the mainline
    // picker and disable confirm.
    val plan = data?.getOrNull()
    // Uses switchBranch when the intent names one, otherwise the current branch, and falls back to
    // a HEAD label when currentBranch is null.
    val onto = intent.switchBranch ?: (currentBranch ?: t("HEAD", "当前提交"))
    // For example, "refs/heads/main" becomes "main", and a 40-character lowercase hex hash becomes
    // its first 7 characters.
    val target = targetLabel(intent.target)
    val (title, message, confirm) = when (intent.kind) {
        PreviewKind.MERGE -> Triple(
            t("Merge into $onto", "合并到 $onto"),
            t("Merge $target into $onto.", "把 $target 合并进 $onto。"),
            t("Merge", "合并"),
        )
        PreviewKind.REBASE -> Triple(
            t("Rebase $onto", "变基 $onto"),
            t("Replay the commits of $onto on top of $target.",
                "把 $onto 的提交接到 $target 后面。"),
            t("Rebase", "变基"),
        )
        PreviewKind.CHERRY_PICK -> Triple(
            "Cherry-pick",
            t("Apply the changes from $target onto $onto.",
                "把 $target 的改动应用到 $onto 上。"),
            t("Apply", "应用"),
        )
        PreviewKind.RESET -> Triple(
            t("Reset $onto", "重置 $onto"),
            t("Move $onto to $target.", "把 $onto 移到 $target。"),
            t("Reset", "重置"),
        )
    }
    // Any DANGER fact turns the confirm button the removed colour; without a plan this is false.
    val danger = plan?.facts?.any { it.tone == FactTone.DANGER } == true
    val rowShape = RoundedCornerShape(6.dp)
    val dialogShape = RoundedCornerShape(10.dp)

    // The dismiss request is ignored while busy, so back or an outside tap cannot close the dialog
    // mid-operation.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Palette.field,
        shape = dialogShape,
        title = { Text(title, fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.width(400.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(message, color = Palette.muted, fontSize = TypeScale.body)

                // Merge commit: choose the mainline parent.
                if (plan != null && intent.kind == PreviewKind.CHERRY_PICK && plan.parentCount > 1) {
                    // Shown only for cherry-picking a commit with more than one parent. For
                    // example, parentCount 3 gives options #1, #2 and #3. Selecting one writes
                    // mainline, which clears data and re-runs planning.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(t("Mainline parent", "主父提交"),
                            color = Palette.muted, fontSize = TypeScale.small)
                        Segmented(
                            options = (1..plan.parentCount).map { it to "#$it" },
                            selected = mainline,
                            onSelect = { mainline = it },
                        )
                    }
                }

                // Plan facts, or the error that stopped planning.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Palette.rail, rowShape)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Copied to a local because data is a delegated var and cannot be smart-cast
                    // for the null and failure checks.
                    val current = data
                    if (current == null) {
                        Text(t("Checking…", "正在计算…"),
                            color = Palette.muted, fontSize = TypeScale.small)
                    } else if (current.isFailure) {
                        // Shows an empty line when the exception carries no message.
                        Text(current.exceptionOrNull()?.message ?: "",
                            color = Palette.removed, fontSize = TypeScale.small)
                    } else {
                        plan?.facts?.forEach { fact ->
                            val color = when (fact.tone) {
                                FactTone.NOTE -> Palette.muted
                                FactTone.GOOD -> Palette.added
                                FactTone.WARN -> Palette.modified
                                FactTone.DANGER -> Palette.removed
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The top padding moves the 6dp dot down to line up with the first
                                // line of the fact text, since the row aligns to the top.
                                Box(
                                    Modifier
                                        .padding(top = 6.dp)
                                        .size(6.dp)
                                        .background(color, CircleShape),
                                )
                                Text(fact.text, color = color,
                                    fontSize = TypeScale.small)
                            }
                        }
                    }
                }

                // Reset: choose the discard level.
                if (intent.kind == PreviewKind.RESET) {
                    // Draws one selectable row per ResetMode entry, highlighting the row equal to
                    // mode. A click sets mode, which re-runs planning, and clicks are disabled
                    // while busy.
                    ResetMode.entries.forEach { m ->
                        val selected = m == mode
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(rowShape)
                                .background(if (selected) Palette.raised else Color.Transparent)
                                .border(1.dp, if (selected) Palette.accent else Palette.line, rowShape)
                                .clickable(enabled = !busy) { mode = m }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            Text(m.label, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
                            // The HARD hint is drawn in the removed colour to set it apart from
                            // the other modes' muted hints.
                            Text(
                                m.hint,
                                color = if (m == ResetMode.HARD) Palette.removed else Palette.muted,
                                fontSize = TypeScale.small,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            DialogButton(
                label = confirm,
                color = if (danger) Palette.removed else Palette.accentInk,
                enabled = !busy && plan != null,
                onClick = { if (plan != null) onExecute(plan) },
            )
        },
        dismissButton = {
            DialogButton(t("Cancel", "取消"), enabled = !busy, onClick = onDismiss)
        },
    )
}
