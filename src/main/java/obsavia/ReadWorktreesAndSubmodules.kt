/*
 * Gathers the repo's worktrees and submodules through the git CLI.
 */
package obsavia

import obsavia.git.GitCli
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.git.submodules
import obsavia.git.worktrees

fun readWorktreesAndSubmodules(git: GitCli): Pair<List<WorktreeInfo>, List<SubmoduleInfo>> {
  val worktreeList = runCatching { git.worktrees() }.getOrElse { emptyList() }
  // A failure in either query yields an empty list for it without losing the other list.
  val submoduleList = runCatching { git.submodules() }.getOrElse { emptyList() }
  return worktreeList to submoduleList
}
