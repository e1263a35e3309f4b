/*
 * Renders a checkbox that reads and writes a caller-owned MutableState<Boolean>, so the caller
 * sees each toggle.
 */
package obsavia.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/**
 * Checkbox for the action dialog's optional option.
 */
internal class ActionDialogCheckboxContent(
    private val checkedState: MutableState<Boolean>,
) {
    @Composable
    public operator fun invoke() {
        // Reading through the delegate during composition makes the checkbox recompose whenever
        // the state changes.
        val checked by checkedState
        Checkbox(checked = checked, onCheckedChange = { checkedState.value = it })
    }
}
