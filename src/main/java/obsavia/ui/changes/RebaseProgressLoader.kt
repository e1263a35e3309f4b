/*
 * Reads rebase progress through the git CLI. A thrown exception becomes a failed Result, while a
 * null progress is still a success.
 */
package obsavia.ui.changes

import obsavia.git.GitCli
import obsavia.git.RebaseProgress
import obsavia.git.rebaseProgress
import kotlinx.coroutines.CoroutineScope

internal class RebaseProgressLoader(
	private val cli: GitCli,
) : suspend (CoroutineScope) -> Result<RebaseProgress?> {
	override suspend fun invoke(scope: CoroutineScope): Result<RebaseProgress?> =
		runCatching { cli.rebaseProgress() }
}
