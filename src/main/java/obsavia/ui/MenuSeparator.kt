/*
 * A data-free MenuEntry singleton shared by every divider.
 */
package obsavia.ui

data object MenuSeparator : MenuEntry
