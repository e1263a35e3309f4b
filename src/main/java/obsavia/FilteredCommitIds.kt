package obsavia

import androidx.compose.runtime.MutableState

/** The commits matching the current query. */
fun filteredCommitIds(st: RepoState, query: MutableState<String>): List<Int> =
        filterCommits(st.result.commits, query.value)
