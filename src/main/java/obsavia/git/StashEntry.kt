package obsavia.git

/**
 * Fields are plain strings and are not checked or parsed here.
 */
data class StashEntry(
    val ref: String,
    val id: String,
    val message: String,
    val branch: String,
    /** The stash time, in seconds. */
    val timeSeconds: Long,
)
