package obsavia

import obsavia.git.CommitPager
import obsavia.git.GitRepo
import obsavia.git.HistoryQuery
import obsavia.git.LoadResult

/**
 * Replace [now]'s visible history page in response to a user request.
 */
internal fun loadHistoryState(now: RepoState, requested: HistoryQuery): RepoState {
    // This pager is owned here until RepoState.create takes it; on success it stays open inside
    // the returned state.
    val pager = now.repo.openHistory(requested)
    return try {
        val page = pager.load(GitRepo.PAGE_SIZE)
        RepoState.create(
            now.repo,
            page,
            now.headId,
            pager,
        )
    } catch (failure: Throwable) {
        // Nothing has been published yet. Close only this pager before
        // surfacing the error.
        pager.close()
        // Rethrows the original failure unchanged; the caller keeps using the earlier state.
        throw failure
    }
}
