package obsavia

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Waits for the next frame, then requests focus for [historyFocus]. */
suspend fun focusAfterFrame(historyFocus: FocusRequester) {
    // Gives the target a frame to compose before focus is requested.
    withFrameNanos {}
    historyFocus.requestFocus()
}
