/*
 * Parsed conflicted file: ordered parts, side labels and its conflict hunks.
 */
package obsavia.git

data class ConflictFile(
    val parts: List<ConflictPart>,
    val oursLabel: String,
    val theirsLabel: String
) {
    val hunks: List<ConflictHunk> get() = parts.filterIsInstance<ConflictHunk>()
}
