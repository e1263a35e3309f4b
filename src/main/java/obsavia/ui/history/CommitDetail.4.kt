package obsavia.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.t
import obsavia.ui.tools.BlameTraceView

import kotlin.collections.listOf

// File pane of the commit detail view: a header with the file path, a tab strip and,
// on the diff tab, a diff-mode strip, followed by the content for the chosen tab.
@Composable
private fun FilePane(
    repo: GitRepo,
    commit: CommitInfo,
    file: FileChange,
    tab: FileTab,
    onTab: (FileTab) -> Unit,
    mode: DiffMode,
    onMode: (DiffMode) -> Unit,
    onOpenCommit: (String) -> Unit,
    onShowFileHistory: (String) -> Unit,
    modifier: Modifier,
    parentIndex: Int = 0,
) {
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The path takes whatever width the tab strips leave and is cut to one line with an
            // ellipsis, so long paths never squeeze the strips.
            Text(
                file.displayPath,
                modifier = Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
                fontFamily = codeFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Segmented(
                listOf(
                    FileTab.Diff to t("Changes", "改动"),
                    FileTab.History to t("History", "历史"),
                    FileTab.Blame to "Blame",
                ),
                tab,
            ) { onTab(it) }
            // The mode strip appears only on the diff tab. The caller still supplies and holds the
            // mode on the other tabs.
            if (tab == FileTab.Diff) {
                Segmented(
                    listOf(
                        DiffMode.Unified to t("Unified", "统一"),
                        DiffMode.Split to t("Split", "并排"),
                    ),
                    mode,
                ) { onMode(it) }
            }
        }
        HorizontalDivider()
        // The body takes all height left after the 28dp header row and the divider, and each tab's
        // content gets this same modifier.
        val body = Modifier.fillMaxWidth().weight(1f)
        when (tab) {
            FileTab.Diff -> DiffContent(repo, file, mode, body)
            FileTab.History -> HistoryContent(repo, commit, file, onOpenCommit, onShowFileHistory, body)
            // Of the three views, only the blame view receives parentIndex. The diff and history
            // content never see it.
            FileTab.Blame -> BlameTraceView(repo, commit, file, onOpenCommit, body, parentIndex)
        }
    }
}
