package obsavia.ui.history

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import java.awt.Cursor

const val DEFAULT_DETAIL_FRACTION = 0.54f

private val SheetBottom = 8.dp

/**
 * Lays out the commit list with the commit detail as a bottom sheet overlaying its lower portion
 * while a commit is selected; with nothing selected the sheet slides away and the list uses
 * everything.
 */
@Composable
internal fun CommitHistoryLayout(
    hasSelection: Boolean,
    modifier: Modifier = Modifier,
    list: @Composable (CommitHistoryInsets) -> Unit,
    detail: @Composable (sheetModifier: Modifier) -> Unit,
) {
    // Clipped so the sheet isn't drawn outside the box while it slides in from or out past the
    // bottom edge.
    BoxWithConstraints(modifier.clipToBounds()) {
        val totalHeight = maxHeight
        val bounds = DetailSheetBounds(totalHeight)
        // Starts at the default fraction; the resulting height is always clamped by bounds.
        var sheetFraction by remember { mutableStateOf(DEFAULT_DETAIL_FRACTION) }
        var resizing by remember { mutableStateOf(false) }
        // While dragging the resize bar, follow the pointer exactly instead of animating to each
        // drag position; ease back into place when the drag is released.
        val targetHeight = bounds.clamp(totalHeight * sheetFraction)
        val animatedHeight by animateDpAsState(
            targetValue = targetHeight,
            animationSpec = if (resizing) snap() else tween(220),
        )
        // How far the sheet has grown from its default height towards the full height (0..1);
        // the sheet's margins shrink as it grows.
        val overlap = if (totalHeight > bounds.default) {
            ((animatedHeight - bounds.default).value / (totalHeight - bounds.default).value).coerceIn(0f, 1f)
        } else {
            // When the viewport isn't taller than the default height, the sheet counts as fully
            // grown and gets no margins; this also avoids dividing by zero.
            1f
        }
        // Worked example: total 1000dp, default 500dp, animated 750dp gives overlap 0.5 and inset
        // 0.5, so start padding 6dp and bottom padding 4dp.
        val inset = 1f - overlap
        // At the maximum the sheet covers the whole viewport, so the master list doesn't reserve
        // space for its scrollbar.
        val coversList = hasSelection && targetHeight == bounds.maximum

        // The visibility target is updated from a SideEffect, after this composition has been applied.
        val visibleState = remember { MutableTransitionState(false) }
        // Keyed on hasSelection so recompositions reuse one lambda until the selection changes.
        val updateVisibleState = remember(visibleState, hasSelection) { { visibleState.targetState = hasSelection } }
        SideEffect(updateVisibleState)

        // Never reserves less than the default height, so the list keeps its room while the sheet
        // is smaller. For example, default 300dp plus 8dp plus 12dp gives 320dp.
        val listBottomReserve = if (hasSelection) maxOf(bounds.default, animatedHeight) + SheetBottom + 12.dp else 0.dp
        // The list's scrollbar space animates away while the sheet covers it, at the sheet's resize rate.
        val listScrollbarWidth by animateDpAsState(
            targetValue = if (coversList) 0.dp else CommitHistoryScrollbarWidth,
            animationSpec = if (resizing) snap() else tween(220),
        )
        list(
            CommitHistoryInsets(
                bottom = listBottomReserve,
                scrollbarVisible = !coversList && listScrollbarWidth == CommitHistoryScrollbarWidth,
            ),
        )

        val sheetModifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(
                start = 12.dp * inset,
                end = maxOf(12.dp * inset, listScrollbarWidth),
                bottom = SheetBottom * inset,
            )

        AnimatedVisibility(
            visibleState = visibleState,
            modifier = sheetModifier,
            enter = slideInVertically(animationSpec = tween(260)) { it },
            exit = slideOutVertically(animationSpec = tween(180)) { it },
        ) {
            CommitHistoryContent(
                inset = inset,
                animatedHeight = animatedHeight,
                bounds = bounds,
                totalHeight = totalHeight,
                sheetFraction = sheetFraction,
                onFractionChange = { sheetFraction = it },
                resizing = resizing,
                onResizingChange = { resizing = it },
            ) { contentModifier ->
                // An idle pointer handler on the sheet, so pointer events over it don't reach the list below.
                detail(
                    contentModifier.pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // This loop only ends when the handler's coroutine is cancelled,
                                // which happens when the sheet leaves composition.
                                awaitPointerEvent()
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * The detail sheet at [animatedHeight], under a top grip. Dragging the grip up grows the sheet and
 * down shrinks it, always within [bounds]; [resizing] holds while the drag lasts.
 */
@Composable
private fun CommitHistoryContent(
    inset: Float,
    animatedHeight: Dp,
    bounds: DetailSheetBounds,
    totalHeight: Dp,
    sheetFraction: Float,
    onFractionChange: (Float) -> Unit,
    resizing: Boolean,
    onResizingChange: (Boolean) -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    val density = LocalDensity.current
    // The height the drag has reached, unclamped, so moving back past a bound retraces the same
    // path; it starts from the sheet's target height when a drag begins.
    var dragHeight by remember { mutableStateOf(0.dp) }
    val dragState = rememberDraggableState { delta ->
        // The delta is in pixels and positive downwards, so dragging down shrinks the sheet.
        dragHeight -= with(density) { delta.toDp() }
        onFractionChange(bounds.clamp(dragHeight) / totalHeight)
    }
    // Corners square off as the sheet grows to cover the whole view.
    val shape = RoundedCornerShape(10.dp * inset)
    // The sheet blocks branch drops, so a chip scrolled under it takes none.
    Column(
        Modifier.fillMaxWidth().height(animatedHeight).blockBranchDrop()
            .shadow(8.dp * inset, shape)
            .background(Palette.panel, shape)
            .border(1.dp, Palette.line, shape)
            .clip(shape),
    ) {
        Box(
            Modifier.fillMaxWidth().height(10.dp)
                .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)))
                .draggable(
                    dragState,
                    Orientation.Vertical,
                    onDragStarted = {
                        dragHeight = bounds.clamp(totalHeight * sheetFraction)
                        onResizingChange(true)
                    },
                    onDragStopped = { onResizingChange(false) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(36.dp, 4.dp).background(if (resizing) Palette.accent else Palette.line, RoundedCornerShape(2.dp)))
        }
        content(Modifier.fillMaxWidth().weight(1f))
    }
}
