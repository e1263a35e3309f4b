package obsavia.ui.tools

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import obsavia.git.ComparisonSession

/**
 * Compare Commits: lists the commits of both comparison endpoints, loading the target
 * pages first and then the current pages.
 */
@Composable
private fun CompareCommits(session: ComparisonSession, onOpen: (String) -> Unit, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // Remembered per session, so switching sessions drops the old pages; false selects the target
    // side, true the current side.
    val target = remember(session) { CommitPages(session, false) }
    val current = remember(session) { CommitPages(session, true) }
    // Keyed on session, so a new session cancels this effect and loads again, target before
    // current.
    LaunchedEffect(session) {
        target.load()
        current.load()
    }
    // Reference time in seconds, fixed for the lifetime of this composition.
    val now = remember { System.currentTimeMillis() / 1000 }
    LazyColumn(modifier = modifier) {
        compareCommitsRows(target, session, current, onOpen, now, scope, this)
    }
}
