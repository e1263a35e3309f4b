/*
 * Bundles a ref set, an optional path and text, all defaulting empty.
 */
package obsavia.git

data class HistoryQuery(
    val refs: Set<String> = emptySet(),
    val path: String? = null,
    val text: String = "",
)
