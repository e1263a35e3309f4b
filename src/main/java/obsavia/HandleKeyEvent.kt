/*
 * Turns a raw key-down into a registry command. The close-window chord is checked first; otherwise
 * shortcutCommand maps the key, primary modifier, Shift and text-editing state to a command name,
 * which the registry runs.
 */
package obsavia

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import obsavia.ui.CommandRegistry
import obsavia.ui.TextFocus
import obsavia.ui.isCloseWindowShortcut
import obsavia.ui.isMac
import obsavia.ui.shortcutCommand

/** Routes a key-down to the command it invokes — the mechanical wiring under the shortcuts. */
internal fun handleKeyEvent(
    registry: CommandRegistry, textFocus: TextFocus, event: KeyEvent,
): Boolean {
    // Key-ups and other event types are never consumed, so they pass on to other handlers.
    if (event.type != KeyEventType.KeyDown) return false
    if (isCloseWindowShortcut(event.key, event.isMetaPressed, event.isAltPressed,
                              event.isCtrlPressed, event.isShiftPressed)) {
        return registry.execute("close-window")
    }
    // The primary modifier is ⌘ on macOS and Ctrl elsewhere.
    val command = shortcutCommand(
      event.key, if (isMac()) event.isMetaPressed else event.isCtrlPressed,
      event.isShiftPressed, textFocus.editing)
    // With no mapped command the event is reported unhandled; otherwise the registry's own result
    // decides.
    return command?.let { registry.execute(it) } ?: false
}
