package obsavia.ui.history

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private class HistoryThumbShape(private val width: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val right: Float
        val left: Float
        with(density) {
            // The thumb sits 3dp in from the right edge; the clamp stops a narrow size from giving
            // a negative edge.
            right = (size.width - 3.dp.toPx()).coerceAtLeast(0f)
            left = (right - width.toPx()).coerceAtLeast(0f)
        }
        val rect = Rect(left, 0f, right, size.height)
        // Half the thumb's width rounds both ends fully, e.g. right 17px and left 11px give radius
        // 3px.
        val radius = (right - left) / 2
        return Outline.Rounded(RoundRect(rect, CornerRadius(radius, radius)))
    }
}
