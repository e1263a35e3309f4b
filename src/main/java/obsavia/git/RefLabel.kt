/*
 * A ref name with its kind; isCurrent defaults to false.
 */
package obsavia.git

data class RefLabel(val name: String, val kind: RefKind, val isCurrent: Boolean = false)
