/*
 * Returns true when commit id cannot be reached from the history's start ids. With no history, the
 * start list is empty.
 */
package obsavia

import kotlinx.coroutines.CoroutineScope

internal class OutsideBranchesCheck(
    private val current: RepoState,
    private val id: String,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(coroutineScope: CoroutineScope): Boolean =
        !current.repo.isReachable(id, current.history?.startIds.orEmpty())
}
