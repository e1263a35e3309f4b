/*
 * Holds one diff line's text, kind and optional old and new line numbers.
 */
package obsavia.logic

data class DiffLine(val text: String, val kind: DiffLineKind, val oldNo: Int? = null, val newNo: Int? = null)
