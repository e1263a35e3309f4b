package obsavia.ui.history

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Clears the row's hover state when it leaves composition. */
public class HoverDisposable(
    private val hovering: MutableState<Boolean>,
    private val latestOnHover: State<(Int?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // A row disposed while hovered reports the hover as cleared.
        if (hovering.value) {
            // The latest callback is read at dispose time, so a swapped handler still receives the
            // null.
            latestOnHover.value.invoke(null)
        }
    }
}
