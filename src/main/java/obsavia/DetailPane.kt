/*
 * Shows the selected commit's details by handing its repository and commit to CommitDetail,
 * together with two callbacks. One forwards a commit id to jumpTo and the other forwards a path to
 * showHistoryOf. Both pass along the shared MutableState holders and historyLock, so these
 * functions can change the selection, scroll target, seek and loading state.
 */
package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import obsavia.git.CommitInfo
import obsavia.ui.NetStatus
import obsavia.ui.history.CommitDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The commit-detail column for the selected commit. Jumping to a commit and showing the
 * history of a path both act on the app state held here.
 */
internal class DetailPane(
    private val repoState: RepoState,
    private val scope: CoroutineScope,
    private val historyLock: Mutex,
    private val selected: MutableState<CommitInfo?>,
    private val scrollTarget: MutableState<String?>,
    private val seeking: MutableState<Seek?>,
    private val state: MutableState<RepoState?>,
    private val loadingMore: MutableState<Boolean>,
    private val net: MutableState<NetStatus?>,
    private val operationBusy: MutableState<Boolean>,
    private val openGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val historyError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(detailModifier: Modifier) {
        val repo = repoState.repo
        // Reading selected.value here makes this composable recompose whenever the selection
        // changes.
        val info = selected.value
        // Keyed on repoState, scope and historyLock, so the lambda keeps its identity across
        // recompositions until one of them changes. The MutableState holders are captured by
        // reference, so they need not be keys.
        val onJump = remember(repoState, scope, historyLock) {
            { id: String ->
                jumpTo(repoState, scope, selected, scrollTarget, seeking, state, historyLock, loadingMore, net, id)
            }
        }
        // No repoState key because showHistoryOf does not take it.
        val onShowHistory = remember(scope, historyLock) {
            { path: String ->
                showHistoryOf(scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected, scrollTarget, net, path)
            }
        }
        CommitDetail(repo, info, onJump, detailModifier, onShowHistory)
    }
}
