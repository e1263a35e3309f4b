package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

/**
 * Window body that hands [root] a remembered callback which exits the
 * application through [ApplicationScope.exitApplication].
 */
@Composable
fun GlassWindowContent(
    root: @Composable (FrameWindowScope, () -> Unit) -> Unit,
    applicationScope: ApplicationScope,
    window: FrameWindowScope,
    visible: Boolean,
) {
    // Keyed on applicationScope, so root gets the same exit lambda across recompositions until the
    // scope itself changes.
    root(window, remember(applicationScope) { { applicationScope.exitApplication() } })
}
