package obsavia

import obsavia.git.GitRepo
import java.io.File

/** The repo's per-branch sync vs its upstream.
 *  Best-effort: a failed probe yields an empty map. */
fun branchSyncOf(dir: File): Map<String, GitRepo.BranchSync> =
    runCatching { GitRepo.open(dir).use { it.branchSync() } }.getOrElse { emptyMap() }
