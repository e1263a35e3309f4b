/*
 * Data for one sidebar row, whose flags default to false and whose callbacks default to no-op
 * lambdas.
 */
package obsavia.ui.history

data class SidebarEntry(
    val key: String,
    val name: String,
    val detail: String,
    val hint: String,
    val current: Boolean = false,
    val warning: Boolean = false,
    val onOpen: () -> Unit = {},
    val onMenu: () -> Unit = {},
)
