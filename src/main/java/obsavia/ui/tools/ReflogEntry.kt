package obsavia.ui.tools

/** One reflog entry: where [ref] went from [oldId] to [newId], and why. */
data class ReflogEntry(
    val ref: String,
    val oldId: String,
    val newId: String,
    val message: String,
    val actor: String,
    val time: Long,
)
