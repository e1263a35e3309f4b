/*
 * Click callback that marks its ref as focused, requests keyboard focus, and then reports the
 * selection.
 */
package obsavia.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import obsavia.git.RefKind
import obsavia.git.RefTarget

internal class RefFocusSelectAction(
    private val ref: RefTarget,
    private val focus: FocusRequester,
    private val onSelect: (RefTarget) -> Unit,
    private val focusedRef: MutableState<Pair<RefKind, String>?>,
) : () -> Unit {
    override operator fun invoke() {
        // This is written before onSelect runs, so the handler already sees this ref as focused.
        focusedRef.value = ref.label.identity
        focus.requestFocus()
        onSelect(ref)
    }
}
