/*
 * Draws a vertical scrollbar for a lazy list, and draws nothing when the content fits without
 * scrolling. Hover, drag, an active scroll, or a position change within the last 500 ms counts as
 * interaction. While interacting, the thumb widens from the style's thickness to 10dp over 150 ms
 * and takes the hover colour. HistoryThumbShape turns the animated width into a rounded thumb
 * placed against the right side of the 16dp track.
 */
package obsavia.ui.history

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * This is the whole track thickness, so the area that reacts to the pointer stays 16dp even when
 * the visible thumb is narrower.
 */
internal val CommitHistoryScrollbarWidth = 16.dp

@Composable
internal fun CommitHistoryScrollbar(
    listState: LazyListState,
    modifier: Modifier,
) {
    // When the list cannot scroll either way, nothing is composed, so no empty track is left on
    // screen.
    if (!listState.canScrollForward && !listState.canScrollBackward) {
        return
    }

    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    // Keyed on listState, so a different list starts with the flag cleared.
    var recentlyScrolled by remember(listState) { mutableStateOf(false) }

    // Keep the thumb highlighted for a short while after each scroll position change.
    LaunchedEffect(listState) {
        // drop(1) skips the first emission, so the first composition does not highlight the thumb.
        // collectLatest cancels a pending delay, so the 500 ms counts from the last change.
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .drop(1)
            .collectLatest {
                recentlyScrolled = true
                delay(500)
                recentlyScrolled = false
            }
    }

    val baseStyle = LocalScrollbarStyle.current
    val isInteracting = isHovered || isDragged || listState.isScrollInProgress || recentlyScrolled
    val thumbWidth by animateDpAsState(
        targetValue = if (isInteracting) 10.dp else baseStyle.thickness,
        animationSpec = tween(durationMillis = 150),
    )
    // A new shape is built for each animated width value, because the shape reads its width only
    // once, when it is created.
    val thumbShape = remember(thumbWidth) { HistoryThumbShape(thumbWidth) }

    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState = listState),
        modifier = modifier,
        style = baseStyle.copy(
            thickness = CommitHistoryScrollbarWidth,
            shape = thumbShape,
            unhoverColor = if (isInteracting) baseStyle.hoverColor else baseStyle.unhoverColor,
        ),
        interactionSource = interactionSource,
    )
}

private class HistoryThumbShape(private val width: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val right: Float
        val left: Float
        with(density) {
            // The thumb's right edge sits 3dp in from the right side. For example, with a 16px
            // width, density 1 and a 10dp thumb, right is 13 and left is 3; coercing at zero keeps
            // tiny sizes from going negative.
            right = (size.width - 3.dp.toPx()).coerceAtLeast(0f)
            left = (right - width.toPx()).coerceAtLeast(0f)
        }
        val rect = Rect(left, 0f, right, size.height)
        // A radius of half the width gives fully rounded pill ends.
        val radius = (right - left) / 2
        return Outline.Rounded(RoundRect(rect, CornerRadius(radius, radius)))
    }
}
