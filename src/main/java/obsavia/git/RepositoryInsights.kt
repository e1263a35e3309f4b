/*
 * Bundles a repository activity summary: commit and merge counts, per-day totals, contributors and
 * files, alongside the date range and time zone.
 */
package obsavia.git

import java.time.LocalDate
import java.time.ZoneId

/**
 * Only the start date may be null; the end date and the zone are always set.
 */
data class RepositoryInsights(
    val roots: List<String>,
    val from: LocalDate?,
    val through: LocalDate,
    val zone: ZoneId,
    val scanned: Long,
    val commits: Long,
    val merges: Long,
    val days: Map<LocalDate, Long>,
    val contributors: List<ContributorActivity>,
    val files: List<FileActivity>,
)
