package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

/**
 * Window body for [main] that hands [root] a remembered callback which exits
 * the application through [ApplicationScope.exitApplication].
 */
@Composable
fun MainWindowContent(
    root: @Composable (FrameWindowScope, () -> Unit) -> Unit,
    applicationScope: ApplicationScope,
    window: FrameWindowScope,
) {
    // Remembered per applicationScope; recomposition reuses this exit lambda instead of handing
    // root a new instance each time.
    root(window, remember(applicationScope) { { applicationScope.exitApplication() } })
}
