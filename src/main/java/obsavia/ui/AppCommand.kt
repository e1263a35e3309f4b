/*
 * One menu command with its id, label, enabled flag, optional hint and action.
 */
package obsavia.ui

internal data class AppCommand(val id: String, val title: String, val enabled: Boolean, val hint: String = "", val action: () -> Unit)
