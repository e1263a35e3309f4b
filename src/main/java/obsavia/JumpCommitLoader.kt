/*
 * Fetches the CommitInfo for id from the repository held by the current RepoState, as a suspend
 * block over a CoroutineScope.
 */
package obsavia

import obsavia.git.CommitInfo

import kotlinx.coroutines.CoroutineScope

internal class JumpCommitLoader(
    private val current: RepoState,
    private val id: String,
) : suspend (CoroutineScope) -> CommitInfo {
    override suspend fun invoke(coroutineScope: CoroutineScope): CommitInfo = current.repo.commit(id)
}
