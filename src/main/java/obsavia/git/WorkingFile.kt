package obsavia.git

/**
 * A file with pending changes in the working tree. A file can have both a staged
 * (index) change and an unstaged (worktree) change at the same time, hence the
 * two status characters as in `git status --porcelain`.
 */
data class WorkingFile(
    val path: String,
    /** Original path when this file was renamed/copied in the index. */
    val oldPath: String?,
    /** Status char of the staged (index) change, or ' ' if none. */
    val index: Char,
    /** Status char of the unstaged (worktree) change, or ' ' if none. */
    val worktree: Char,
) {
    val untracked: Boolean get() = index == '?'
    /**
     * '?' marks an untracked file, so it never counts as a staged change.
     */
    val hasStaged: Boolean get() = index != ' ' && index != '?'
    val hasUnstaged: Boolean get() = worktree != ' '
    /**
     * Unmerged when either side is 'U', or both sides added (AA) or both deleted (DD); mixed pairs
     * such as AD are not counted.
     */
    val conflicted: Boolean
        get() = index == 'U' || worktree == 'U' ||
            (index == worktree && (index == 'A' || index == 'D'))
}
