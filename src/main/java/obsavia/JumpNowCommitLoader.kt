/*
 * Resolves id to a CommitInfo through the repository of the now snapshot, wrapped as a suspend
 * block that takes a CoroutineScope.
 */
package obsavia

import obsavia.git.CommitInfo

import kotlinx.coroutines.CoroutineScope

internal class JumpNowCommitLoader(
    private val now: RepoState,
    private val id: String,
) : suspend (CoroutineScope) -> CommitInfo {
    override suspend fun invoke(coroutineScope: CoroutineScope): CommitInfo = now.repo.commit(id)
}
