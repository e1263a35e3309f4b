/*
 * Prepares a force push for a branch, giving null if preparation throws.
 */
package obsavia

import obsavia.git.BranchForcePush
import obsavia.git.GitCli

internal fun planBranchPush(git: GitCli, branch: String): BranchForcePush? =
    runCatching { git.prepareBranchForcePush(branch) }.getOrNull()
