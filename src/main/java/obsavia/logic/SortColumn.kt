/*
 * Defines three sort keys: name, size and modification time.
 */
package obsavia.logic

enum class SortColumn { NAME, SIZE, MODIFIED }
