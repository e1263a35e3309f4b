/*
 * Writes this handler's left flag into sideState on every press and resets it to null on every
 * release, so null means no press is active; other event types are ignored.
 */
package obsavia.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Records which side of the split diff is pressed, clearing it on release. */
class SplitDiffPointerHandler(
    private val left: Boolean,
    private val sideState: MutableState<Boolean?>,
) : PointerInputEventHandler {
override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child handlers do, and nothing here consumes
            // them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            when (event.type) {
                PointerEventType.Press -> sideState.value = left
                PointerEventType.Release -> sideState.value = null
            }
        }
    }
}
}
