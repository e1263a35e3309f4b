package obsavia.ui.changes

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import obsavia.logic.CheckState
import obsavia.ui.CheckBox

// A fixed-width cell holding a tri-state checkbox. The whole cell is the toggle target,
// drawn without an indication, and is described to accessibility services by `label`.
@Composable
private fun CheckCell(
    state: CheckState,
    label: String,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    Box(
        modifier = modifier
            .width(CheckCellWidth)
            .triStateToggleable(
                state = when (state) {
                    CheckState.ALL -> ToggleableState.On
                    // A partial selection is reported to accessibility as indeterminate; the next
                    // state after a click is left entirely to onToggle.
                    CheckState.SOME -> ToggleableState.Indeterminate
                    CheckState.NONE -> ToggleableState.Off
                },
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // This only draws the state; clicks, role and description belong to the surrounding Box,
        // so the same CheckState drives both the visual and the semantics.
        CheckBox(state)
    }
}
