/*
 * Supplies the main window body in two forms: a composable that passes its root an exit callback,
 * and a class that wraps the main root in a full-size surface coloured from Palette. The class
 * only stores its constructor arguments and forwards them unchanged to MainRootContent.
 */
package obsavia

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import obsavia.ui.Palette
import obsavia.ui.isMac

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
    // Keyed on applicationScope, so recomposition reuses one exit lambda until the scope changes.
    root(window, remember(applicationScope) { { applicationScope.exitApplication() } })
}

internal class MainWindowContent(
    private val scope: FrameWindowScope,
    private val initial: File?,
    private val args: Array<String>,
    private val exit: () -> Unit,
    private val requestClose: AtomicReference<(() -> Unit)?>,
) {
    /**
     * The clip applies to everything drawn inside the surface, including the main root.
     */
    @Composable
    operator fun invoke() {
        // Rounded window corners on macOS, square corners elsewhere.
        Surface(
            modifier = Modifier.fillMaxSize()
                .clip(RoundedCornerShape(if (isMac()) 16.dp else 0.dp)),
            color = Palette.ground,
            contentColor = Palette.ink,
        ) { MainRootContent(scope, initial, args, exit, requestClose) }
    }
}
