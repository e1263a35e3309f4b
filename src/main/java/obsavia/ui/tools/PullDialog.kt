/*
 * Shows a pull dialog that first loads the pull options through `Loaded` from `cli.pullOptions()`,
 * then lets the user pick a strategy, a remote and an upstream branch. The selections live in
 * remembered state inside the loaded content. "Fetch only" and "Pull" each call `onDismiss` before
 * handing the selection to their callback.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.PullSettings
import obsavia.git.PullStrategy
import obsavia.git.pullOptions
import obsavia.ui.DialogButton
import obsavia.ui.GitMenuPopup
import obsavia.ui.MenuItem
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.t
import obsavia.ui.textInputFocus
import obsavia.ui.history.Loaded

/**
 * `busy` disables both action buttons.
 */
@Composable
fun PullDialog(
    cli: GitCli,
    busy: Boolean,
    onDismiss: () -> Unit,
    onFetch: (String?) -> Unit,
    onPull: (PullSettings) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { DialogButton(t("Cancel","取消"), onClick = onDismiss) },
        title = {}, text = {
        val mod = Modifier.width(520.dp).heightIn(min = 180.dp)
        Loaded(cli, mod, { cli.pullOptions() }) { opts ->
            var strategy by remember { mutableStateOf(opts.strategy) }
            // The remote defaults to the configured upstream remote, then to the first remote,
            // then to an empty string. An empty string disables both actions.
            var remote by remember { mutableStateOf(opts.upstreamRemote ?: opts.remotes.firstOrNull().orEmpty()) }
            // Without an upstream branch, the branch starts as the current branch name.
            var branch by remember { mutableStateOf(opts.upstreamBranch ?: opts.current) }
            // Whether the remote and branch menus are open.
            var choosingRemote by remember { mutableStateOf(false) }; var choosingBranch by remember { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pairs each strategy with its label in declared order. Picking a segment replaces
                // `strategy`.
                Segmented(PullStrategy.entries.map { it to when (it) {
                    PullStrategy.MERGE -> "Merge"; PullStrategy.REBASE -> "Rebase"
                    PullStrategy.FF_ONLY -> "Fast-forward only" } }, strategy) { strategy = it }
                Row(verticalAlignment = Alignment.Top) {
                    // An empty remote is shown as "None". Tapping the button opens the remote menu
                    // below.
                    DialogButton(t("Remote: ","远程：") + (remote.ifEmpty { t("None","无") }), onClick = { choosingRemote = true })
                    DialogButton(t("Fetch only","仅获取"), color = Palette.accentInk,
                        enabled = remote.isNotBlank() && !busy) { onDismiss(); onFetch(remote) }
                }
                Text(t("Upstream branch","上游分支"), fontSize = TypeScale.small)
                Row(verticalAlignment = Alignment.Top) {
                    BasicTextField(value = branch, onValueChange = { branch = it },
                        modifier = Modifier.weight(1f).textInputFocus().padding(8.dp), singleLine = true,
                        textStyle = TextStyle(color = Palette.ink, fontSize = TypeScale.body))
                    DialogButton(t("Choose…","选择…"), onClick = { choosingBranch = true })
                }
                // True when no upstream is configured or the selection differs from it. For
                // example, with upstream origin/main, typing dev shows the notice. The branch is
                // compared here as typed, without trimming.
                val changed = opts.upstreamRemote == null || opts.upstreamBranch == null ||
                    remote != opts.upstreamRemote || branch != opts.upstreamBranch
                if (changed) Text(t("This selection becomes the current branch’s upstream.","此选择将设为当前分支的上游。"), color = Palette.muted, fontSize = TypeScale.small)
                // Requires a non-blank remote and branch, and no operation in progress.
                DialogButton(t("Pull","拉取"), color = Palette.accentInk, enabled = !busy && remote.isNotBlank() && branch.isNotBlank()) {
                    // The fourth argument is true when the remote or trimmed branch differs from
                    // the upstream. A null upstream always counts as different.
                    onDismiss(); onPull(PullSettings(strategy, remote, branch.trim(),
                        remote != opts.upstreamRemote || branch.trim() != opts.upstreamBranch, opts.head, opts.current))
                }
            }
            if (choosingRemote) GitMenuPopup(opts.remotes.map { MenuItem(it) { remote = it } }, { choosingRemote = false })
            // Lists only the branches known for the currently selected remote. A remote missing
            // from the map yields an empty menu.
            if (choosingBranch) GitMenuPopup((opts.branches[remote] ?: emptyList()).map { MenuItem(it) { branch = it } }, { choosingBranch = false })
        }
    })
}
