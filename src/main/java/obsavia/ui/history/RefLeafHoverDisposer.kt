package obsavia.ui.history

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import obsavia.git.RefTarget

/** Leaving a leaf row while it is hovered still clears the hover ref once. */
class RefLeafHoverDisposer(
    private val hovering: MutableState<Boolean>,
    private val latestOnHover: State<(RefTarget?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a row still hovered at disposal clears the shared hover ref, so other rows keep
        // theirs.
        if (hovering.value) {
            latestOnHover.value(null)
        }
    }
}
