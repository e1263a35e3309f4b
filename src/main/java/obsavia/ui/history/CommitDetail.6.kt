package obsavia.ui.history

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import obsavia.ui.Palette
import obsavia.ui.TypeScale

/** Muted text centred in the given area. */
@Composable
fun Message(text: String, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(text, color = Palette.muted, fontSize = TypeScale.body)
    }
}

/**
 * A line list that scrolls horizontally as one with its rows. The known char width sizes the block to the longest line so it overflows,
 * and measuring the real width first sets a floor so it always fills the pane. The vertical scrollbar pins to the pane, not the widened block.
 */
@Composable
fun CodeList(
    longestLine: Int,
    gutter: Dp,
    modifier: Modifier,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    BoxWithConstraints(modifier) {
        // maxWidth is the floor so the block always reaches the pane edge even when the lines are short.
        val width = max(maxWidth, gutter + CharWidth * longestLine + 24.dp)
        // One scroll state for the whole block, so every row shifts together rather than each line
        // scrolling alone.
        Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
            // The fixed width bounds the list under horizontalScroll's unbounded width; e.g.
            // gutter 40dp and 100 chars give 40 + 720 + 24 = 784dp, or the pane width if wider.
            LazyColumn(
                Modifier.width(width).fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(vertical = 4.dp),
                content = content,
            )
        }
        // Placed outside the horizontal scroll so the bar stays at the pane's right edge instead
        // of the end of the widened block; sharing listState keeps it in step with vertical
        // scrolling.
        VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

// Advance width of one monospace character.
private val CharWidth = 7.2.dp
