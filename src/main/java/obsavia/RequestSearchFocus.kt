package obsavia

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Suspends for at least one frame, so it must run in a coroutine context that provides a frame
 * clock.
 */
internal suspend fun requestSearchFocus(searchFocus: FocusRequester) {
    // Wait for a frame so the field is attached before asking for focus.
    withFrameNanos { }
    searchFocus.requestFocus()
}
