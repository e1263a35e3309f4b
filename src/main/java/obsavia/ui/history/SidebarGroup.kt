/*
 * Bundles sidebar entries under a key and a title, keeping their list order.
 */
package obsavia.ui.history

data class SidebarGroup(val key: String, val title: String, val entries: List<SidebarEntry>)
