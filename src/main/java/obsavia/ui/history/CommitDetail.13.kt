package obsavia.ui.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo

/**
 * Right pane for one commit: a header with the hash and a copy button, the changed
 * files, and a pane for the selected file.
 *
 * A merge commit can be compared against a chosen parent. Text files get Inline/Split
 * modes; git-lfs pointers show their size in place of a body.
 */
@Composable
internal fun CommitDetail(
    repo: GitRepo,
    commit: CommitInfo,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier = Modifier,
    onShowFileHistory: (String) -> Unit = {},
) {
    // Index of the parent the changed files are computed against.
    var parentIndex by remember(commit.hash) { mutableStateOf(0) }
    // null while the changed files are loading.
    var changes by remember(commit.hash) { mutableStateOf<Result<List<FileChange>>?>(null) }
    // Keyed to the commit only, so switching parent keeps the selection.
    var selectedFile by remember(commit.hash) { mutableStateOf<FileChange?>(null) }
    // Not keyed to the commit, so the tab and diff mode carry over when another commit is opened.
    var tab by remember { mutableStateOf(FileTab.FILES) }
    var mode by remember { mutableStateOf(DiffMode.INLINE) }

    // Reload the changed files whenever the commit or the chosen parent changes.
    LaunchedEffect(repo, commit.hash, parentIndex) {
        // Clearing first makes the list show loading rather than the previous parent's files while
        // the new load runs; a key change cancels the old load.
        changes = null
        // A failure is kept as a Result for the list to show instead of being thrown.
        changes = runCatching { repo.changedFiles(commit, parentIndex) }
    }

    Column(modifier.fillMaxSize()) {
        CommitHeader(commit, onOpenCommit)
        Row(Modifier.weight(1f)) {
            ChangedFiles(
                commit,
                parentIndex,
                { parentIndex = it },
                changes,
                selectedFile,
                { selectedFile = it },
                Modifier.width(280.dp),
            )
            // Copied to a local because a delegated state property can't be smart-cast to
            // non-null.
            val file = selectedFile
            if (file != null) {
                FilePane(
                    repo,
                    commit,
                    file,
                    tab,
                    { tab = it },
                    mode,
                    { mode = it },
                    onOpenCommit,
                    onShowFileHistory,
                    Modifier.weight(1f),
                    parentIndex,
                )
            }
        }
    }
}
