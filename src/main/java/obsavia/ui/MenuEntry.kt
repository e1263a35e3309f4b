/*
 * Menu entries form a sealed hierarchy with no members of their own.
 */
package obsavia.ui

sealed interface MenuEntry
