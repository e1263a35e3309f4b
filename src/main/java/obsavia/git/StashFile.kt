package obsavia.git

/** One file touched by a stash. */
data class StashFile(
    val path: String,
    /** The change's status letter. */
    val code: Char,
    val untracked: Boolean = false,
)
