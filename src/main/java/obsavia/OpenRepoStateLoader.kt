/*
 * Opens a git directory and assembles a RepoState from it. Side results go into two
 * AtomicReference holders that the caller reads afterwards. When before points at the same git
 * directory, its history query and commit count are reused, so a reload keeps the view's depth.
 * Otherwise a fresh query loads one page, and the readme is read.
 */
package obsavia

import obsavia.git.CommitInfo
import obsavia.git.GitRepo
import obsavia.git.HistoryQuery
import obsavia.logic.TextDocument
import obsavia.logic.loadReadme
import obsavia.ui.Language
import obsavia.ui.Settings

import java.io.File

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

/**
 * Opens dir and builds its RepoState, returning the refs snapshot and readme through the
 * AtomicReference holders.
 */
internal class OpenRepoStateLoader(
    private val dir: File,
    private val initialRefs: AtomicReference<String>,
    private val before: RepoState?,
    private val needed: Int,
    private val wanted: List<String>,
    private val openedReadme: AtomicReference<TextDocument?>,
) : suspend (CoroutineScope) -> RepoState {
    override suspend fun invoke(coroutineScope: CoroutineScope): RepoState {
        val repo = GitRepo.open(dir)
        try {
            initialRefs.set(repo.refsSnapshot())
            // Reuse applies only when the previous state's git directory equals the newly opened
            // one. A null before or a different directory counts as a fresh open.
            val sameRepo = before?.takeIf {
                it.repo.repository.directory == repo.repository.directory
            }
            val amount = if (sameRepo == null) 0 else needed
            val query = sameRepo?.history?.query ?: HistoryQuery()
            val pager = repo.openHistory(query)
            // At least one page is always requested. If needed is below PAGE_SIZE, a full page is
            // loaded, and a new repository with amount 0 loads exactly PAGE_SIZE.
            var loaded = pager.load(amount.coerceAtLeast(GitRepo.PAGE_SIZE))
            // Load more when a wanted commit is not part of the truncated history.
            if (sameRepo != null && loaded.truncated &&
                loaded.commits.mapTo(HashSet(), CommitInfo::id).let { ids ->
                    wanted.any { !ids.contains(it) }
                }
            ) {
                loaded = pager.load(GitRepo.PAGE_SIZE)
            }
            if (sameRepo == null) {
                // The readme is read only on a fresh open, in Chinese when the language setting is
                // ZH.
                openedReadme.set(repo.workTree?.loadReadme(Settings.language == Language.ZH))
            }
            val head = repo.repository.resolve("HEAD")
            return RepoState.create(
                repo,
                loaded,
                head?.name,
                pager,
            )
        } catch (throwable: Throwable) {
            // Any failure, including coroutine cancellation, closes the repository before
            // rethrowing, so no open repository is left without a RepoState that owns it.
            repo.close()
            throw throwable
        }
    }
}
