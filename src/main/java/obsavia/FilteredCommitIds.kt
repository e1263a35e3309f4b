package obsavia

import androidx.compose.runtime.MutableState

/** The commits matching the current query. */
fun filteredCommitIds(st: RepoState, queryDelegate: MutableState<String>): List<Int> =
        filterCommits(st.result.commits, queryDelegate.value)
