/*
 * Restores and persists the window size across runs. initialWindowSize reads the saved size and
 * shrinks it to fit the default screen's usable area, falling back to the default size if any of
 * that throws. RememberWindowSize listens for resizes while the composition holds the window,
 * passes each size to a saver, and closes the saver on dispose.
 */
package obsavia.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import obsavia.ui.Settings
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

data class WindowSize(
    val width: Int,
    val height: Int,
) {
    /**
     * Only shrinks, never grows: each side is capped at its bound, and the bound is floored at 1.
     * For example, 1360x860 within 1280x0 gives 1280x1.
     */
    fun fitWithin(width: Int, height: Int): WindowSize = WindowSize(
        width = this.width.coerceAtMost(width.coerceAtLeast(1)),
        height = this.height.coerceAtMost(height.coerceAtLeast(1)),
    )

    companion object {
        val Default = WindowSize(width = 1360, height = 860)
    }
}

fun initialWindowSize(): WindowSize {
    val saved = Settings.windowSize.read()
    return try {
        val device = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val configuration = device.defaultConfiguration
        // Screen insets, such as a taskbar, are subtracted so the window fits the usable area.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
        saved.fitWithin(
            width = configuration.bounds.width - insets.left - insets.right,
            height = configuration.bounds.height - insets.top - insets.bottom,
        )
    } catch (_: Exception) {
        WindowSize.Default
    }
}

@Composable
fun RememberWindowSize(window: Frame) {
    DisposableEffect(window) {
        val saver = WindowSizeSaver(Settings.windowSize::save)
        val listener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                captureWindowSize(window, saver)
            }
        }
        window.addComponentListener(listener)
        onDispose {
            window.removeComponentListener(listener)
            saver.close()
        }
    }
}

private fun captureWindowSize(window: Frame, saver: WindowSizeSaver) {
    // Hidden or minimized windows are skipped, so their sizes are never saved.
    if (!window.isShowing || (window.extendedState and Frame.ICONIFIED) != 0) return
    saver.resize(WindowSize(window.width, window.height))
}
