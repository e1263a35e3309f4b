/*
 * Loads the conflict sources for one path through the git CLI, and turns any exception thrown on
 * the way into a failed Result.
 */
package obsavia.ui.changes

import obsavia.git.ConflictSources
import obsavia.git.GitCli
import obsavia.git.conflictSources
import kotlinx.coroutines.CoroutineScope

internal class ConflictLoadedNext(
	private val cli: GitCli,
	private val path: String,
) : suspend (CoroutineScope) -> Result<ConflictSources> {
	override suspend fun invoke(scope: CoroutineScope): Result<ConflictSources> =
		runCatching { cli.conflictSources(path) }
}
