package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Root content of the main window; tells [App] whether any command-line
 * arguments were given.
 */
@Composable
fun MainRoot(
    window: FrameWindowScope,
    initial: File?,
    args: Array<String>,
    exit: () -> Unit,
    setRequestClose: ((() -> Unit)?) -> Unit,
) {
    // Only whether arguments exist is passed on; their values are not forwarded to App.
    App(window, initial, args.isNotEmpty(), exit, setRequestClose)
}

/** Hands the window's close-request holder to [MainRoot] as a setter. */
@Composable
fun MainRootContent(
    window: FrameWindowScope,
    initial: File?,
    args: Array<String>,
    exit: () -> Unit,
    requestClose: AtomicReference<(() -> Unit)?>,
) {
    MainRoot(window, initial, args, exit) { requestClose.set(it) }
}
