/*
 * Bundles a list of ReflogEntry values with a hasMore Boolean flag.
 */
package obsavia.ui.tools

data class ReflogPage(
    val entries: List<ReflogEntry>,
    val hasMore: Boolean,
)
