package obsavia.git

/**
 * `main` defaults to false, so only the primary worktree's entry needs setting it.
 */
data class WorktreeInfo(
    val path: String,
    val head: String?,
    /** Short branch name (e.g. "feat/x"), or null when detached / bare. */
    val branch: String?,
    val bare: Boolean,
    /** Non-null (reason text, possibly empty) when the worktree is locked. */
    val locked: String?,
    /** Non-null (reason text, possibly empty) when git considers it prunable. */
    val prunable: String?,
    val main: Boolean = false,
)
