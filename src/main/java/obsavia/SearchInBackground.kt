package obsavia

import obsavia.git.GitRepo
import obsavia.git.SearchResult
import kotlinx.coroutines.Job

/**
 * Any exception the search throws is caught here and returned as null.
 */
fun searchInBackground(
    searchRepo: GitRepo, q: String, pathFilter: String?, historyStarts: List<String>,
    state: RepoState?, job: Job,
): SearchResult? = runCatching {
    // The search stops once the job is no longer active.
    searchRepo.searchCommits(
        q, path = pathFilter, cancelled = { !job.isActive }, startIds = historyStarts,
        refNames = state?.history?.refNames)
}.getOrNull()
