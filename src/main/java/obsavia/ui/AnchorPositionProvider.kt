/*
 * Places a popup at a fixed window offset, ignoring the anchor bounds and layout direction.
 */
package obsavia.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max

// Places the popup at the anchor, clamped so it stays inside the window.
internal class AnchorPositionProvider(private val anchor: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        // The max(0, …) keeps coerceIn's range valid when the popup is wider than the window. For
        // a 300-wide popup in a 200-wide window, maxX is 0, so x is pinned to 0. With anchor x
        // 950, window 1000 and popup 200, x becomes 800.
        val maxX = max(0, windowSize.width - popupContentSize.width)
        val maxY = max(0, windowSize.height - popupContentSize.height)
        return IntOffset(anchor.x.coerceIn(0, maxX), anchor.y.coerceIn(0, maxY))
    }
}
