/*
 * Toggles a key's membership in the collapsed set, replacing the whole set so Compose state
 * readers see the change.
 */
package obsavia.ui.history

import androidx.compose.runtime.MutableState

internal class RefToggleAction(
    private val key: String,
    private val collapsed: MutableState<Set<String>>,
) : () -> Unit {
    override operator fun invoke() {
        collapsed.value = if (key in collapsed.value) collapsed.value - key else collapsed.value + key
    }
}
