/*
 * Bundles a text with two boolean flags, stale and mono, and as a data class its instances compare
 * equal by value.
 */
package obsavia.ui.history

data class BranchDetail(val text: String, val stale: Boolean, val mono: Boolean)
