package obsavia.platform

import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

/**
 * Moves a window by following the pointer until the mouse button is released.
 *
 * Screen-space mouse movement keeps the gesture stable even when the pointer
 * outruns the window's bounds during a fast drag.
 */
internal class WindowDrag(private val window: Window) {
    private var windowStart: Point? = null
    private var pointerStart: Point? = null
    private val motion =
        object : MouseMotionAdapter() {
            override fun mouseDragged(event: MouseEvent) {
                val origin = windowStart ?: return
                val press = pointerStart ?: return
                val pointer = MouseInfo.getPointerInfo()?.location ?: return
                // Window start plus pointer travel: window (100, 50), press (300, 200), pointer
                // (340, 190) gives (140, 40).
                window.setLocation(
                    origin.x + pointer.x - press.x,
                    origin.y + pointer.y - press.y,
                )
            }
        }
    private val release =
        object : MouseAdapter() {
            override fun mouseReleased(event: MouseEvent) {
                window.removeMouseMotionListener(motion)
                window.removeMouseListener(this)
            }
        }

    fun start() {
        // Without pointer info no listeners are attached, so no drag begins.
        pointerStart = MouseInfo.getPointerInfo()?.location ?: return
        windowStart = window.location
        // Removing first keeps repeated start calls from registering a listener twice, which would
        // fire it twice.
        window.removeMouseMotionListener(motion)
        window.removeMouseListener(release)
        window.addMouseListener(release)
        window.addMouseMotionListener(motion)
    }
}
