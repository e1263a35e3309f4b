package obsavia.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.AwtWindow
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants

/**
 * Opens a transparent window with a full-size content area and a transparent title bar.
 * [content] receives whether the glass effect was installed once the window is showing.
 */
@Composable
fun GlassWindow(
    title: String,
    size: DpSize,
    onClose: () -> Unit,
    content: @Composable FrameWindowScope.(glass: Boolean) -> Unit,
) {
    AwtWindow(
        create = {
            ComposeWindow().apply {
                // Closing only calls onClose; the frame stays open until the caller drops this
                // AwtWindow, which disposes it.
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                this.title = title
                // Dp values are used as raw pixel counts and truncated, so 800.6.dp becomes 800
                // px.
                setSize(size.width.value.toInt(), size.height.value.toInt())
                isLocationByPlatform = true
                isUndecorated = true
                isTransparent = true
                // Transparency requires an undecorated frame; the private flag is cleared
                // afterwards so the frame is treated as decorated again.
                Frame::class.java.getDeclaredField("undecorated").apply {
                    isAccessible = true
                }.setBoolean(this, false)
                rootPane.apply {
                    // These client properties are read by macOS AWT; other platforms ignore them.
                    putClientProperty("apple.awt.fullWindowContent", true)
                    putClientProperty("apple.awt.transparentTitleBar", true)
                    putClientProperty("apple.awt.windowTitleVisible", false)
                    putClientProperty("Window.shadow", true)
                }
                addWindowListener(
                    object : WindowAdapter() {
                        override fun windowClosing(e: WindowEvent) {
                            onClose()
                        }
                    },
                )
                setContent {
                    var glass by remember { mutableStateOf(false) }
                    LaunchedEffect(Unit) {
                        // The native effect can only be installed on a visible window.
                        while (!window.isShowing) {
                            // Polls about once per 60 Hz frame until the window is showing.
                            delay(16)
                        }
                        glass = Vibrancy.install(window)
                    }
                    // This runs before the effect finishes, so the first frames are composed with
                    // glass false.
                    content(glass)
                }
            }
        },
        dispose = ComposeWindow::dispose,
    )
}
