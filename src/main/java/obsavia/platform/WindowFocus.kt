package obsavia.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import obsavia.ui.isMac
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.delay

/** Remember whether the current AWT window is focused. */
@Composable
fun rememberWindowFocused(window: Window): Boolean {
    val focused = remember(window) { mutableStateOf(window.isFocused) }
    if (isMac()) {
        // Poll application activity combined with window visibility.
        LaunchedEffect(window) {
            while (true) {
                focused.value = Vibrancy.isApplicationActive() && window.isVisible
                // Focus changes show up at most 250 ms late; this loop ends only when the effect is
                // cancelled.
                delay(250)
            }
        }
    } else {
        DisposableEffect(window) {
            val listener = object : WindowAdapter() {
                override fun windowGainedFocus(e: WindowEvent) {
                    focused.value = true
                }

                override fun windowLostFocus(e: WindowEvent) {
                    focused.value = false
                }
            }
            window.addWindowFocusListener(listener)
            // Re-read after registering, because focus can change between remember and
            // addWindowFocusListener without any event reaching the listener.
            focused.value = window.isFocused
            onDispose { window.removeWindowFocusListener(listener) }
        }
    }
    return focused.value
}
