package obsavia

import obsavia.git.GitCli
import obsavia.git.PullSettings
import obsavia.git.savedPull

/**
 * The persisted pull policy, or `null` when it cannot be read.
 */
fun loadSavedPull(git: GitCli): PullSettings? =
    runCatching { git.savedPull() }.getOrNull()
