/*
 * Aggregates commit activity over an inclusive date range by walking history from the repository's
 * roots. A commit counts as in range by its author day, and each in-range commit is tallied per
 * day and per contributor; non-merge commits are also tallied per changed file. Cancellation is
 * checked before each commit, after each diff and at the end. Progress receives the scanned count
 * every 100 commits and once more at the end.
 */
package obsavia.git

import obsavia.ui.t
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.util.io.DisabledOutputStream

fun collectInsights(
    directory: File, from: LocalDate?,
    through: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
    cancelled: () -> Boolean = { false },
    progress: (Long) -> Unit = {},
): RepositoryInsights = GitRepo.open(directory).use { repository ->
    require(from == null || from <= through)
    val roots = repository.historyRoots()
    // scanned counts every walked commit, while commits counts only those inside the range.
    var commits = 0L; var scanned = 0L; var merges = 0L
    val byDay = HashMap<LocalDate, Long>()
    val byContributor = HashMap<String, ContributorActivity>()
    val byFile = HashMap<String, Long>()
    repository.newHistoryWalk(startIds = roots).use { walk ->
        walk.setRetainBody(false)
        DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
            diff.setRepository(repository.repository)
            // With rename detection off, a rename counts for both its old and its new path.
            diff.setDetectRenames(false)
            while (true) {
                checkCancelled(cancelled)
                val commit = walk.next() ?: break
                scanned++
                walk.parseBody(commit)
                val identity = commit.authorIdent
                // The author timestamp, read in the given zone, picks the day, and both bounds are
                // inclusive.
                val day = identity.whenAsInstant.atZone(zone).toLocalDate()
                if ((from == null || day >= from) && day <= through) {
                    commits++
                    byDay[day] = (byDay[day] ?: 0) + 1
                    // Blank emails fall back to a name key, so authors without an email are split
                    // by name.
                    val key = identity.emailAddress.ifBlank { "name:${identity.name}" }
                    val previous = byContributor[key]
                    // The first name seen for a key is kept while its count grows.
                    byContributor[key] = ContributorActivity(
                        previous?.name ?: identity.name,
                        identity.emailAddress,
                        (previous?.commits ?: 0) + 1,
                    )
                    // Merges are counted but not diffed, so their files add nothing to byFile.
                    if (commit.parentCount > 1) merges++
                    else {
                        val parent = if (commit.parentCount == 0) null
                        else walk.parseCommit(commit.getParent(0)).tree
                        // A deletion has DEV_NULL as its new path, so the old path is used, and
                        // the set counts a file once per commit.
                        val files = diff.scan(parent, commit.tree)
                            .map { if (it.newPath == DiffEntry.DEV_NULL) it.oldPath else it.newPath }
                            .toSet()
                        checkCancelled(cancelled)
                        files.forEach { byFile[it] = (byFile[it] ?: 0) + 1 }
                    }
                    // Safety bound on the distinct entries aggregated for one range.
                    if (byFile.size > 250_000 || byContributor.size > 100_000 || byDay.size > 100_000) error(
                        t("This range has too many distinct files or authors. Select a shorter period.",
                            "这个范围的文件或作者过多，请选择较短的时间范围。"))
                }
                // Frees the parsed body, since the walk does not retain bodies.
                commit.disposeBody()
                if (scanned % 100L == 0L) progress(scanned)
            }
        }
    }
    checkCancelled(cancelled)
    progress(scanned)
    // Contributors sort by commits descending, then by email, then by name; files sort by commits
    // descending, then by path.
    RepositoryInsights(
        roots = roots, from = from, through = through, zone = zone,
        scanned = scanned, commits = commits, merges = merges,
        days = byDay.toSortedMap(),
        contributors = byContributor.values.sortedWith(
            compareByDescending<ContributorActivity> { it.commits }
                .thenBy { it.email }.thenBy { it.name }),
        files = byFile.map { FileActivity(it.key, it.value) }
            .sortedWith(compareByDescending<FileActivity> { it.commits }.thenBy { it.path }),
    )
}

/**
 * Throws on the caller's flag or on a thread interrupt, which ends the walk.
 */
private fun checkCancelled(cancelled: () -> Boolean) {
    if (cancelled() || Thread.currentThread().isInterrupted)
        throw CancellationException("Insights cancelled")
}
