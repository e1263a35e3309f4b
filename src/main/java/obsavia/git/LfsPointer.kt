/*
 * Holds the digest without its "sha256:" prefix, plus the byte size.
 */
package obsavia.git

data class LfsPointer(
    val oid: String,
    val size: Long,
)
