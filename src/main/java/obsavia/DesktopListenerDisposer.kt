/*
 * Undoes window-level desktop hooks when its Compose effect is disposed. It clears the close
 * callback, then removes the quit handler and the reopen listener. Each desktop step runs only if
 * Desktop is present and supports that action.
 */
package obsavia

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

internal class DesktopListenerDisposer(
    private val registerClose: ((() -> Unit)?) -> Unit,
    private val desktop: Desktop?,
    private val reopen: AppReopenedListener,
) : DisposableEffectResult {
    override fun dispose() {
        registerClose(null)
        if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) desktop.setQuitHandler(null)
        if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) {
            desktop.removeAppEventListener(reopen)
        }
    }
}
