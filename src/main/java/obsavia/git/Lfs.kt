/*
 * Checks bytes against the LFS pointer layout and returns null on any mismatch instead of
 * throwing. The version line comes first, followed by key/value lines whose keys are unique and
 * sorted. The oid and size values are then validated and packed into an LfsPointer.
 */
package obsavia.git

fun parseLfsPointer(bytes: ByteArray): LfsPointer? {
    // Empty input and input of 1024 bytes or more are rejected.
    if (bytes.size !in 1..1023) return null
    val text = strictText(bytes) ?: return null
    if (!text.endsWith('\n') || '\r' in text) return null
    val lines = text.dropLast(1).split('\n')
    val versions =
        setOf(
            "version https://git-lfs.github.com/spec/v1",
            "version https://hawser.github.com/spec/v1",
        )
    if (lines.firstOrNull() !in versions) return null
    val entries = lines.map { line ->
        val name = line.substringBefore(' ')
        // A line with no space gets an empty value, which the next check rejects.
        val value = line.substringAfter(' ', "")
        name to value
    }
    if (entries.any { (k, v) -> !k.matches(Regex("[a-z0-9.-]+")) || v.isEmpty() || v.startsWith(' ') }) return null
    if (entries.map { it.first }.distinct().size != entries.size) return null
    val extensions = entries.drop(1).map { it.first }
    // The version line is excluded, so "oid" must come before "size".
    if (extensions != extensions.sorted()) return null
    val map = entries.toMap()
    val oid = map["oid"] ?: return null
    if (!oid.matches(Regex("sha256:[0-9a-f]{64}"))) return null
    val digest = oid.removePrefix("sha256:")
    val sizeText = map["size"] ?: return null
    if (!sizeText.matches(Regex("0|[1-9][0-9]*"))) return null
    // A size with too many digits to fit a Long gives null here.
    val size = sizeText.toLongOrNull() ?: return null
    return LfsPointer(digest, size)
}
