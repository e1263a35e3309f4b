package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.ui.Palette
import obsavia.ui.Settings
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val LineHeight = 18.dp

private val CharWidth = 7.4.dp

private val NumberColumn = 40.dp

private val BlameColumn = 176.dp

/**
 * Shows the commit header, the list of changed files and the file pane, or a placeholder when
 * no commit is selected.
 */
@Composable
fun CommitDetail(
    repo: GitRepo,
    commit: CommitInfo?,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier,
    onShowFileHistory: (path: String) -> Unit = {},
) {
    if (commit == null) {
        Box(modifier, contentAlignment = Alignment.Center) { Text(t("Select a commit", "选择一个提交")) }
        return
    }
    // Reset to index 0 whenever another commit is shown, so a parent index chosen for an earlier
    // commit is never reused.
    var parentIndex by remember(commit.id) { mutableStateOf(0) }
    // Null means the list is still loading; a failed load is kept as a failed Result. Keyed like
    // the effect below, so a stale list is dropped as soon as the inputs change.
    var changes by remember(repo, commit.id, parentIndex) { mutableStateOf<Result<List<FileChange>>?>(null) }
    var selectedFile by remember(repo, commit.id, parentIndex) { mutableStateOf<FileChange?>(null) }
    // Not keyed, so the chosen tab and diff mode stay the same when moving between commits.
    var tab by remember { mutableStateOf(FileTab.Diff) }
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }

    // Changing any key cancels the running load before starting a new one, so a slow load for an
    // old commit cannot overwrite a newer result.
    LaunchedEffect(repo, commit.id, parentIndex) {
        // Git reads run off the main thread.
        changes = withContext(Dispatchers.IO) { loadChangedFiles(repo, commit, parentIndex) }
        // Keep the same file selected if it is still part of the change set.
        selectedFile = changes?.getOrNull()
            ?.firstOrNull { it.path == selectedFile?.path }
            ?: changes?.getOrNull()?.firstOrNull()
    }

    Column(modifier) {
        CommitHeader(commit, onOpenCommit)
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().weight(1f)) {
            ChangedFiles(
                commit = commit,
                parentIndex = parentIndex,
                onParentSelected = { parentIndex = it },
                changes = changes,
                selectedFile = selectedFile,
                onFileSelected = { selectedFile = it },
                modifier = Modifier.width(340.dp).fillMaxHeight(),
            )
            VerticalDivider()
            // With no file selected (loading, failed or empty change set), the spacer still takes
            // the remaining width so the file list keeps its size.
            selectedFile?.let { file ->
                FilePane(
                    repo = repo,
                    commit = commit,
                    file = file,
                    tab = tab,
                    onTabSelected = { tab = it },
                    mode = mode,
                    onModeSelected = { mode = it },
                    onOpenCommit = onOpenCommit,
                    onShowFileHistory = onShowFileHistory,
                    modifier = Modifier.weight(1f).fillMaxHeight().background(Palette.panel),
                    parentIndex = parentIndex,
                )
            } ?: Spacer(Modifier.weight(1f))
        }
    }
}
