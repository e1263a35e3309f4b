/*
 * Launches the Compose desktop application with one window. Its content is built once as root: the
 * themed main window for the absolute path of the first argument, with the arguments, an exit
 * function and the close-handler reference. On macOS that content goes in a GlassWindow, and
 * elsewhere in a standard Window with the app icon. Both kinds send close requests through close.
 */
package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import obsavia.platform.GlassWindow
import obsavia.platform.RememberWindowSize
import obsavia.platform.initialWindowSize
import obsavia.ui.ObsaViaTheme
import obsavia.ui.isMac
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** Starts the app: one main window, opening the repository folder given as the first argument. */
fun main(args: Array<String>) {
    // This is null when no argument is given, and a relative path resolves against the process's
    // working directory.
    val initial = args.firstOrNull()?.let { File(it).absoluteFile }
    val size = initialWindowSize().let { DpSize(it.width.dp, it.height.dp) }
    application {
        // App registers its own close handling here; until it does, closing exits.
        val requestClose = remember { AtomicReference<(() -> Unit)?>() }
        // The reference is read at each close request, so a handler stored later takes effect
        // without rebuilding the window.
        val close = { requestClose.get()?.invoke() ?: exitApplication() }
        val root: @Composable (FrameWindowScope, () -> Unit) -> Unit = { scope, exit ->
            ObsaViaTheme { MainWindowContent(scope, initial, args, exit, requestClose)() }
        }
        if (isMac()) {
            GlassWindow(AppIcon.name, size, onClose = close) { glass ->
                RememberWindowSize(window)
                GlassWindowContent(root, this@application, this, glass)
            }
        } else {
            // The icon is loaded once through remember, and a null load leaves the window without
            // an icon.
            Window(
                onCloseRequest = close,
                state = rememberWindowState(size = size),
                title = AppIcon.name,
                icon = remember { AppIcon.load()?.let { BitmapPainter(it.toComposeImageBitmap()) } },
            ) {
                RememberWindowSize(window)
                MainWindowContent(root, this@application, this)
            }
        }
    }
}
