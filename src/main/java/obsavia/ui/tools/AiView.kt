/*
 * Lets the user load a text snapshot of the staged changes, review or edit it, send it to a
 * configured AI service, and put the returned text into the commit draft. Reload increments
 * refresh, which restarts an effect that builds an AiContext on the IO dispatcher and copies its
 * text into input. Generate stores an AiGeneration, which restarts a second effect that checks the
 * snapshot again and then fills output. A third effect recomputes current whenever the context,
 * revision or output changes. All per-repository state is remembered against cli, so switching
 * repositories resets it.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.service.AI_INPUT_LIMIT
import obsavia.service.AiConnection
import obsavia.service.AiContext
import obsavia.service.AiModelRequest
import obsavia.service.AiProtocol
import obsavia.service.applyAiText
import obsavia.service.generateAiText
import obsavia.service.isAiContextCurrent
import obsavia.service.prepareAiContext
import obsavia.service.serviceUri
import obsavia.ui.codeFont
import obsavia.ui.CommitDraft
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.t
import obsavia.ui.textInputFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CancellationException

/**
 * Builds the whole panel. The revision parameter is only an effect key that triggers a new
 * currency check. The busy parameter disables actions alongside the local preparing and generating
 * flags. The onDraft callback runs only after draft.applyAiText reports success.
 */
@Composable
fun AiView(
    cli: GitCli, connection: AiConnection, draft: CommitDraft, actions: GitActions,
    revision: Int, busy: Boolean, onDraft: () -> Unit, modifier: Modifier,
) {
    // Not keyed by cli, so the connection panel stays open or closed across repositories; it
    // starts open.
    var configure by remember { mutableStateOf(true) }
    // Null means no load is requested. Each Reload adds one (null to 1, then 2, and so on), so the
    // effect key changes even when the repository is the same. Setting it back to null restarts
    // the effect, which then returns early, and that cancels a running load.
    var refresh by remember(cli) { mutableStateOf<Int?>(null) }
    var context by remember(cli) { mutableStateOf<AiContext?>(null) }
    var input by remember(cli) { mutableStateOf("") }
    var output by remember(cli) { mutableStateOf("") }
    var error by remember(cli) { mutableStateOf<String?>(null) }
    var preparing by remember(cli) { mutableStateOf(false) }
    var generating by remember(cli) { mutableStateOf(false) }
    // Holds the last result of cli.isAiContextCurrent for the shown context. It is false whenever
    // there is no context, and it keeps its previous value until a new check finishes.
    var current by remember(cli) { mutableStateOf(false) }
    // AiGeneration is a plain class compared by identity, so every Generate click produces a new
    // effect key, even with identical values. Setting this to null cancels a running generation.
    var generation by remember(cli) { mutableStateOf<AiGeneration?>(null) }
    // Any change to the repository, snapshot, reviewed text, endpoint, model or protocol recreates
    // this state as false. Consent therefore covers only the exact text and destination that were
    // shown. The token is not among the keys.
    var confirmSend by remember(
        cli,
        context,
        input,
        connection.endpoint,
        connection.model,
        connection.protocol,
    ) { mutableStateOf(false) }
    val tasks = rememberCoroutineScope()
    // Changing either key cancels the previous run. Because the work is inside runInterruptible,
    // cancellation interrupts the blocking IO thread.
    LaunchedEffect(cli, refresh) {
        if (refresh == null) return@LaunchedEffect
        // Clears the old snapshot, text and draft first, so nothing stale can be edited or sent
        // while loading. Nulling context also drives current to false in the currency effect.
        preparing = true; error = null; context = null; input = ""; output = ""
        try {
            context = runInterruptible(Dispatchers.IO) { cli.prepareAiContext() }
            // Seeds the editable review text with the snapshot text; the user's later edits never
            // change context.
            input = context!!.text
        } catch (cause: CancellationException) {
            // Cancellation must propagate so Compose can stop the coroutine. Without this rethrow,
            // the Exception handler below would show a cancel as an error message.
            throw cause
        } catch (cause: Exception) {
            // A null exception message leaves error null, so the failure shows only as an empty
            // panel.
            error = cause.message
        } finally {
            // Also runs on cancellation, so the progress bar and disabled controls recover after
            // Cancel or Reload.
            preparing = false
        }
    }
    // Keying on output repeats the check after each generation or edit. Keying on revision repeats
    // it when the caller reports repository changes.
    LaunchedEffect(cli, context, revision, output) {
        // Copied to a local because the delegated var cannot be smart-cast inside the lambda.
        val reviewed = context
        current = reviewed != null && runInterruptible(Dispatchers.IO) { cli.isAiContextCurrent(reviewed) }
    }
    LaunchedEffect(cli, generation) {
        // A null generation only cancels earlier work; the effect does nothing further.
        val active = generation ?: return@LaunchedEffect
        generating = true; error = null; output = ""
        try {
            output = runInterruptible(Dispatchers.IO) {
                // Rechecks the snapshot inside the same IO block, right before sending. The
                // repository may have moved after the button was enabled. The thrown message ends
                // up in error through the handler below.
                if (!cli.isAiContextCurrent(active.context)) {
                    throw IllegalStateException(t(
                        "Snapshot changed. Reload before sending.",
                        "快照已变化，请重新加载后发送。",
                    ))
                }
                // The token travels beside the request rather than inside it, and is read from the
                // value captured at click time.
                generateAiText(active.request, active.token)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.message
        } finally {
            generating = false
        }
    }

    // Combines outside work with this view's own load and generation; while any one is running,
    // Reload, editing, consent and both send buttons are disabled.
    val occupied = busy || preparing || generating
    val clipboard = LocalClipboardManager.current
    // The connection counts as valid only if it is enabled, serviceUri accepts the endpoint
    // without throwing, and the model is not blank. The token is not checked here.
    val valid = connection.enabled &&
        runCatching {
            serviceUri(connection.endpoint)
            require(connection.model.isNotBlank())
        }.isSuccess

    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("AI assistance", "AI 辅助"), Modifier.weight(1f), fontSize = TypeScale.heading)
            // Locked during generation so the connection cannot be switched off mid-request.
            Checkbox(
                checked = connection.enabled,
                onCheckedChange = { connection.enabled = it },
                enabled = !generating,
            )
            Text(
                t("Enable for this session", "本次会话启用"),
                fontSize = TypeScale.small,
            )
            TextButton({ configure = !configure }) { Icon(Icons.Filled.Settings, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(t("Connection", "连接设置")) }
        }
        Text(
            t(
                "Generation sends the reviewed text to your configured service and may incur fees. No automatic upload, staging or commit. Connection and token stay in app memory.",
                "生成时会向配置的服务发送已检查的文本，可能产生费用。不自动上传、暂存或提交。连接信息和令牌只保留在应用内存。",
            ),
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
        if (configure) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Protocol changes made while a request is running are ignored in the callback.
                Segmented(
                    listOf(
                        AiProtocol.RESPONSES to "Responses API",
                        AiProtocol.CHAT_COMPLETIONS to "Chat Completions",
                    ),
                    connection.protocol,
                ) { value -> if (!generating) connection.protocol = value }
                OutlinedTextField(
                    connection.model,
                    { connection.model = it },
                    Modifier.weight(1f).textInputFocus(),
                    enabled = !generating,
                    label = { Text(t("Model", "模型")) },
                    singleLine = true,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    connection.endpoint,
                    {
                        // Changing the endpoint clears the token.
                        connection.endpoint = it
                        connection.token = ""
                    },
                    Modifier.weight(1f).textInputFocus(),
                    enabled = !generating,
                    label = { Text(t("Endpoint", "服务地址")) },
                    placeholder = { Text("https://api.example/v1") },
                    singleLine = true,
                )
                OutlinedTextField(
                    connection.token,
                    { connection.token = it },
                    Modifier.weight(1f).textInputFocus(),
                    enabled = !generating,
                    label = { Text(t("Token", "令牌")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("Commit draft from staged changes", "根据暂存改动生成提交草稿"),
                Modifier.weight(1f),
                fontSize = TypeScale.body,
            )
            // Besides requesting a fresh snapshot, this nulls generation, which cancels any
            // request still running.
            TextButton(onClick = { refresh = (refresh ?: 0) + 1; generation = null }, enabled = !occupied) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(t("Reload", "重新加载"))
            }
            if (preparing || generating) {
                // Nulling both keys restarts both effects; each returns at once, and the finally
                // blocks reset preparing and generating.
                TextButton(onClick = { refresh = null; generation = null }) { Text(t("Cancel", "取消")) }
            }
        }
        // The snapshot notice is shown only once a context exists; partial snapshots switch to the
        // modified colour.
        context?.let { snapshot ->
            Text(
                snapshot.notice + if (snapshot.partial) {
                    t(" · Partial snapshot; review omissions below", " · 快照不完整，请检查下方省略说明")
                } else "",
                color = if (snapshot.partial) Palette.modified else Palette.muted,
                fontSize = TypeScale.small,
            )

            // This also appears for a new snapshot until its first currency check returns true.
            if (!current) {
                Text(
                    t(
                        "References or index moved. This text describes the old snapshot; reload before generating or using a draft.",
                        "引用或暂存区已变化；文本对应旧快照，生成或使用草稿前请重新加载。",
                    ),
                    color = Palette.modified,
                    fontSize = TypeScale.small,
                )
            }
        }
        if (preparing || generating) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = Palette.accent)
        }
        error?.let { Text(it, color = Palette.removed, fontSize = TypeScale.small) }

        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The counter uses String.length, the same measure compared against
                // AI_INPUT_LIMIT.
                Text(t("Review text to send · ${input.length} characters", "检查待发送文本 · ${input.length} 字符"), fontSize = TypeScale.body)
                OutlinedTextField(
                    value = input,
                    onValueChange = { next ->
                        // Edits beyond 120000 characters are ignored.
                        if (next.length <= AI_INPUT_LIMIT) {
                            input = next
                            // A draft made from earlier text no longer matches the edited input,
                            // so it is discarded. The output change also triggers a new currency
                            // check.
                            output = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f).textInputFocus(),
                    enabled = context != null && !occupied,
                    textStyle = TextStyle(fontSize = TypeScale.small, fontFamily = codeFont),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unchecked automatically whenever its remember keys change, so every new text
                    // or destination needs fresh consent.
                    Checkbox(
                        checked = confirmSend,
                        onCheckedChange = { confirmSend = it },
                        enabled = context != null && !occupied,
                    )
                    Text(
                        t(
                            "I reviewed this text and allow sending it",
                            "已检查文本，允许发送",
                        ),
                        Modifier.weight(1f),
                        fontSize = TypeScale.small,
                    )
                    // The context, request values and token are captured at click time. Later
                    // edits do not affect a running request unless they change its key. The enable
                    // conditions require a valid connection, a current snapshot, no running work,
                    // consent and non-blank text.
                    TextButton(
                        onClick = {
                            generation = AiGeneration(
                                context = checkNotNull(context),
                                request = AiModelRequest(
                                    connection.protocol,
                                    connection.endpoint,
                                    connection.model,
                                    input,
                                ),
                                token = connection.token,
                            )
                        },
                        enabled = valid && current && !occupied && confirmSend && input.isNotBlank(),
                    ) {
                        Icon(Icons.Filled.AutoAwesome, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(t("Generate", "生成"))
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(t("Editable draft", "可编辑草稿"), fontSize = TypeScale.body)
                // Editable once generation finishes, so the user can adjust the draft before
                // copying or applying it.
                OutlinedTextField(
                    value = output,
                    onValueChange = { output = it },
                    modifier = Modifier.fillMaxWidth().weight(1f).textInputFocus(),
                    readOnly = generating,
                    textStyle = TextStyle(fontSize = TypeScale.body),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Copies exactly what is shown, including manual edits, without any snapshot
                    // check.
                    TextButton(
                        onClick = { clipboard.setText(AnnotatedString(output)) },
                        enabled = output.isNotBlank(),
                    ) { Icon(Icons.Filled.ContentCopy, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(t("Copy", "复制")) }
                    // Pushes the apply button to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // The output, message, amend flag and context are captured at click time, so the
                    // dialog path applies the values the user saw. A false result from applyAiText is
                    // reported as the commit draft having changed.
                    TextButton(
                        onClick = {
                            val replacement = output
                            val message = draft.message
                            val amend = draft.amend
                            val shown = context
                            fun apply() {
                                // The dialog may confirm after a reload has cleared or replaced the
                                // context. In that case nothing is applied.
                                val reviewed = context?.takeIf { it === shown } ?: return
                                // Launched in the composition scope rather than an effect, so
                                // later changes to state keys do not cancel it.
                                tasks.launch {
                                    // A third check, made at apply time, because a confirmation
                                    // dialog can stay open while the repository moves.
                                    if (!runInterruptible(Dispatchers.IO) { cli.isAiContextCurrent(reviewed) }) {
                                        current = false
                                        error = t(
                                            "Snapshot changed. Reload before using this draft.",
                                            "快照已变化，请重新加载后使用草稿。",
                                        )
                                    } else if (draft.applyAiText(replacement, message, amend)) {
                                        // Reached only when the snapshot is current and
                                        // applyAiText returned true.
                                        onDraft()
                                    } else {
                                        error = t(
                                            "Your commit draft changed. Review it before replacing.",
                                            "提交草稿已变化，请检查后再替换。",
                                        )
                                    }
                                }
                            }
                            if (message.isBlank()) apply()
                            else actions.ask(DialogSpec(
                                t("Replace commit draft", "替换提交草稿"),
                                t(
                                    "Replace the current draft with the reviewed generated text? This does not create a commit.",
                                    "用已检查的生成文本替换当前草稿？此操作不会创建提交。",
                                ),
                                t("Replace draft", "替换草稿"),
                            ) { _, _ -> apply() })
                        },
                        enabled = current && output.isNotBlank() && !occupied,
                    ) {
                        // The label matches the branch taken on click: a blank draft message
                        // applies directly, and otherwise the user is asked to confirm first.
                        Text(if (draft.message.isBlank()) t("Use draft", "使用草稿") else t("Replace draft…", "替换草稿…"))
                    }
                }
            }
        }
    }
}

/**
 * The context, request, and token a generation is derived from.
 */
private class AiGeneration(
    val context: AiContext,
    val request: AiModelRequest,
    val token: String,
)
