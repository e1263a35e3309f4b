/*
 * Keyboard command support for a Compose UI. Composition locals expose an optional text-focus
 * tracker and a command registry. Key combinations map to command ids, and a searchable palette
 * dialog lists and runs the registry's commands. Text fields opt into tracking through
 * textInputFocus, which records each field's focus in the tracker's active map under a remembered
 * key. The palette refilters on every recomposition, moves a selection index with the arrow keys,
 * and runs the selected command on Enter.
 */
package obsavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The null default makes textInputFocus return the modifier unchanged outside a provider.
 */
internal val LocalTextFocus = staticCompositionLocalOf<TextFocus?> { null }

internal val LocalCommands = staticCompositionLocalOf<CommandRegistry?> { null }

// Registers this field's focus state with the enclosing TextFocus tracker.
@Composable
internal fun Modifier.textInputFocus(): Modifier {
    val tracker = LocalTextFocus.current ?: return this
    // A remembered plain object gives each field instance a key that stays the same across
    // recompositions.
    val id = remember { Any() }
    // Removing the entry on dispose keeps a field that leaves composition while focused from
    // staying marked active.
    DisposableEffect(tracker, id) { onDispose { tracker.active.remove(id) } }
    return onFocusChanged { tracker.active[id] = it.isFocused }
}

/**
 * Cmd+W or Option+W matches on macOS, while Cmd+Shift+W or anything with Ctrl does not. The result
 * is false whenever isMac returns false.
 */
internal fun isCloseWindowShortcut(key: Key, meta: Boolean, alt: Boolean, ctrl: Boolean, shift: Boolean): Boolean =
    isMac() && key == Key.W && (meta || alt) && !ctrl && !shift

/**
 * Primary+Shift+P gives "palette", but primary+Shift+F gives null because search requires Shift to
 * be up; without the primary modifier the result is always null.
 */
internal fun shortcutCommand(key: Key, primary: Boolean, shift: Boolean, editing: Boolean): String? {
    if (!primary) return null
    return when {
        key == Key.P && shift -> "palette"
        key == Key.F && !shift -> "search"
        key == Key.R && !shift -> "refresh"
        key == Key.Enter && !shift -> "commit"
        else -> null
    }
}

@Composable
internal fun CommandPalette(registry: CommandRegistry, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // Keying on query resets the selection to the first match whenever the text changes.
    var index by remember(query) { mutableStateOf(0) }
    // Matching is case-insensitive on title or id, and the palette command itself is left out of
    // its own list.
    val shown = registry.commands.filter { it.id != "palette" && (it.title.contains(query, true) || it.id.contains(query, true)) }
    val requester = remember { FocusRequester() }
    // Disabled commands are ignored, and the dialog is dismissed before the command executes.
    fun choose(c: AppCommand) { if (c.enabled) { onDismiss(); registry.execute(c.id) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { DialogButton(t("Close", "关闭"), onClick = onDismiss) },
        title = { Text(t("Commands", "命令")) },
        text = {
            Column(Modifier.width(560.dp)) {
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Palette.ink, fontSize = TypeScale.body),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester)
                        .textInputFocus()
                        .onPreviewKeyEvent { ev ->
                            when {
                                ev.type != KeyEventType.KeyDown -> false
                                // With three matches the index stops at 2; with none, the upper
                                // bound is coerced to 0 instead of -1.
                                ev.key == Key.DirectionDown -> { index = (index + 1).coerceAtMost((shown.size - 1).coerceAtLeast(0)); true }
                                ev.key == Key.DirectionUp -> { index = (index - 1).coerceAtLeast(0); true }
                                // getOrNull makes Enter a no-op on an empty list, and returning
                                // true consumes the key either way.
                                ev.key == Key.Enter -> { shown.getOrNull(index)?.let(::choose); true }
                                else -> false
                            }
                        }
                        .padding(10.dp),
                )
                LazyColumn(Modifier.heightIn(max = 390.dp)) {
                    items(shown) { c ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .rowHighlight(shown.getOrNull(index) == c)
                                .clickable(enabled = c.enabled) { choose(c) }
                                .padding(10.dp),
                        ) {
                            Text(c.title, color = if (c.enabled) Palette.ink else Palette.faint, fontSize = TypeScale.body, modifier = Modifier.weight(1f))
                            Text(c.hint, color = Palette.muted, fontSize = TypeScale.small)
                        }
                    }
                }
            }
        },
    )
    // Focus is requested once after the first composition, so typing goes straight to the query
    // field.
    LaunchedEffect(Unit) { requester.requestFocus() }
}
