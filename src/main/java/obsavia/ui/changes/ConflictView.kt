/*
 * Shows the conflict-resolution screen. A left column lists the conflicted files, with the
 * progress of the running operation and its step buttons. The right side loads the selected file's
 * conflict sources and hands them, with its draft, to ConflictEditor. Loading runs on
 * Dispatchers.IO inside produceState and LaunchedEffect, and results return through Compose state,
 * so the screen recomposes when they arrive. All Git work from the buttons and the editor goes
 * through onRun, whose completion callback drops drafts on success and then calls onChanged.
 */
package obsavia.ui.changes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import obsavia.git.ConflictSources
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.GitResult
import obsavia.git.RebaseProgress
import obsavia.git.WorkingFile
import obsavia.git.conflictSession
import obsavia.git.keepEmptyRebaseCommit
import obsavia.git.rebaseStep
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Message
import obsavia.ui.t

/**
 * The conflicted files of the working tree beside the editor of the selected one, with the
 * finish, skip, keep-empty and abort steps of the operation in progress. Drafts live in [drafts],
 * keyed by conflict session and path, so they survive leaving the view but are never reused in
 * another session; a saved or whole-file resolution drops its draft, and every operation step
 * drops them all.
 */
@Composable
fun ConflictView(
    cli: GitCli,
    files: List<WorkingFile>,
    operation: GitOperation?,
    drafts: SnapshotStateMap<String, ConflictDraft>,
    onRun: (running: String, success: String, work: (GitCli) -> GitResult, onFinished: (Boolean) -> Unit) -> Unit,
    onChanged: (Boolean) -> Unit,
    modifier: Modifier,
    busy: Boolean = false,
) {
    // Only conflicted entries are listed, and both the header count and the finish button's
    // enabling come from this list.
    val conflicted = files.filter { it.conflicted }
    // The choice is remembered per cli, so opening another repository clears it, and null means
    // nothing has been chosen yet.
    val selectedPath = remember(cli) { mutableStateOf<String?>(null) }
    // Falls back to the first conflicted file once the chosen one is resolved.
    val current = conflicted.find { it.path == selectedPath.value } ?: conflicted.firstOrNull()
    // Progress is reloaded whenever cli, files or operation changes. A failed read becomes null,
    // which hides the progress line and the keep-empty button.
    val progress by produceState<RebaseProgress?>(null, cli, files, operation) {
        value = withContext(Dispatchers.IO, RebaseProgressLoader(cli)).getOrNull()
    }
    // Every step of the operation moves to other inputs, so its drafts are dropped when it succeeds.
    fun step(running: String, success: String, work: (GitCli) -> GitResult) =
        onRun(running, success, work) { ok -> if (ok) drafts.clear(); onChanged(true) }

    Row(modifier) {
        Column(Modifier.width(280.dp).fillMaxHeight()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(
                    (operation?.running ?: t("Conflicts", "冲突")) + " · ${conflicted.size}",
                    color = Palette.muted, fontSize = TypeScale.small,
                )
                // The step text appears only when both step and total are known. For example, step
                // 2, total 5 and a commit starting abc1234 give "Step 2 of 5 · abc1234". With
                // neither step nor commit, the line is empty.
                progress?.let { p ->
                    val at = p.step?.let { s -> p.total?.let { n -> t("Step $s of $n", "第 $s / $n 步") } }
                    Text(
                        listOfNotNull(at, p.commit?.take(7)).joinToString(" · "),
                        color = Palette.faint, fontSize = TypeScale.caption,
                    )
                }
            }
            HorizontalDivider()
            // The list below still exists but holds no rows, so this message stands alone above
            // it.
            if (conflicted.isEmpty()) {
                Text(
                    t("No conflicted files left.", "没有剩余的冲突文件。"),
                    Modifier.padding(14.dp),
                    color = Palette.muted, fontSize = TypeScale.body,
                )
            }
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Items are keyed by path, so each row keeps its identity when files resolve and
                // the list shrinks.
                items(
                    conflicted.size,
                    key = ConflictViewItemsKey({ it.path }, conflicted),
                    contentType = ConflictViewItemsContentType(ConflictViewItemsNullKey, conflicted),
                ) { index -> ConflictViewItemContent(conflicted, current, selectedPath)(this, index) }
            }
            HorizontalDivider()
            // The step buttons appear only while an operation is in progress. Each one runs
            // through step, so a success clears every draft and reports onChanged(true).
            if (operation != null) Column(Modifier.fillMaxWidth().padding(8.dp)) {
                // Git refuses to go on while files are still conflicted.
                TextButton({ step(operation.running, operation.finish, GitCli::continueOperation) }, enabled = !busy && conflicted.isEmpty()) {
                    Text(operation.finish)
                }
                // Skipping and keeping an empty commit apply to a rebase only.
                if (operation == GitOperation.REBASE) {
                    TextButton({ step(t("Skipping", "正在跳过"), t("Skipped the commit", "已跳过该提交")) { it.rebaseStep("--skip") } }, enabled = !busy) {
                        Text(t("Skip this commit", "跳过这个提交"))
                    }
                    if (progress?.canKeepEmpty == true) {
                        TextButton({ step(t("Keeping empty commit", "正在保留空提交"), t("Kept the empty commit", "已保留空提交")) { it.keepEmptyRebaseCommit() } }, enabled = !busy) {
                            Text(t("Keep empty commit", "保留空提交"))
                        }
                    }
                }
                // Abort stays available even while conflicts remain, and only busy disables it.
                TextButton({ step(t("Aborting", "正在中止"), t("Aborted", "已中止"), GitCli::abortOperation) }, enabled = !busy) {
                    Text(t("Abort", "中止"), color = Palette.removed)
                }
            }
        }
        VerticalDivider()
        // current is null only when no file is conflicted, because it falls back to the first
        // conflicted file.
        if (current == null) {
            Message(t("No conflicts to resolve", "没有需要解决的冲突"), Modifier.weight(1f).fillMaxSize())
        } else {
            val path = current.path
            // Incrementing this counter re-runs the load below. onReload removes the draft first,
            // so the fresh read seeds a new one.
            var reload by remember { mutableStateOf(0) }
            // Keyed on the path, so another file never shows the previous one's sources.
            val loaded = remember(path) { mutableStateOf<Result<ConflictSources>?>(null) }
            // The draft's key: the conflict session read with the sources, then the path.
            val draftKey = remember(path) { mutableStateOf(path) }
            // The effect re-runs on a change of cli, path, files or reload. The draft is inserted
            // before loaded is set, so once a successful result is visible its draft is normally
            // present.
            LaunchedEffect(cli, path, files, reload) {
                val result = withContext(Dispatchers.IO, ConflictLoadedNext(cli, path))
                // The key has the form <session>|<path>, so the same path in a new conflict
                // session gets a fresh draft.
                val key = withContext(Dispatchers.IO) { "${runCatching { cli.conflictSession() }.getOrNull()}|$path" }
                // The draft keeps the first sources read; later reads feed the editor's stale check.
                result.getOrNull()?.let { if (key !in drafts) drafts[key] = ConflictDraft(it) }
                draftKey.value = key
                loaded.value = result
            }
            val result = loaded.value
            val key = draftKey.value
            // drafts is a snapshot map, so a removal by onReload or by a save recomposes this
            // branch.
            val draft = drafts[key]
            val editor = Modifier.weight(1f).fillMaxHeight()
            // Both save paths pass the signature of the draft's first sources. A success drops
            // only this file's draft and reports onChanged(false), unlike step's onChanged(true).
            when {
                // A success without a draft shows the reading message. This happens just after
                // onReload removed the draft and before the effect seeds a new one, and it keeps
                // the draft!! below from failing.
                result == null || (result.isSuccess && draft == null) -> Message(t("Reading conflict…", "正在读取冲突…"), editor)
                // A failed read shows its exception message, which may be empty.
                result.isFailure -> Message(result.exceptionOrNull()?.message.orEmpty(), editor)
                else -> ConflictEditor(
                    result.getOrThrow(),
                    draft!!,
                    busy,
                    operation == GitOperation.REBASE,
                    onReload = { drafts.remove(key); reload++ },
                    onSave = { text ->
                        onRun(t("Saving resolution", "正在保存解决结果"), t("Resolved $path", "已解决 $path"),
                            { it.resolveFile(path, text, draft.sources.signature) }) { ok -> if (ok) drafts.remove(key); onChanged(false) }
                    },
                    onWhole = { ours ->
                        onRun(t("Saving resolution", "正在保存解决结果"), t("Resolved $path", "已解决 $path"),
                            { it.resolveWhole(path, ours, draft.sources.signature) }) { ok -> if (ok) drafts.remove(key); onChanged(false) }
                    },
                    modifier = editor,
                )
            }
        }
    }
}
