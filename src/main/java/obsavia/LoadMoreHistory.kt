package obsavia

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

// Coroutine body that fetches the next page of commit history, using loadMore's default for the remaining argument.
suspend fun loadMoreHistory(
    historyLock: Mutex,
    state: MutableState<RepoState?>,
    loadingMore: MutableState<Boolean>,
) {
    // The holders themselves are passed, so loadMore reads their contents at call time.
    loadMore(historyLock, state, loadingMore)
}
