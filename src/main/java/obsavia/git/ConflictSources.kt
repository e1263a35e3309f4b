package obsavia.git

/**
 * Conflict stages 1 to 3 as text; null where not strict text.
 */
data class ConflictSources(
    val path: String,
    val base: String?,
    val ours: String?,
    val theirs: String?,
    val working: String?,
    val signature: String,
    val textSupported: Boolean,
    val stages: String,
)
