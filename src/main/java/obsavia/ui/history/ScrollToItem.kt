package obsavia.ui.history

import androidx.compose.foundation.lazy.LazyListState

/** Animate the list to [position]. */
internal suspend fun scrollToItem(listState: LazyListState, position: Int) {
    // Suspends until the animated scroll finishes, so it must run in a coroutine.
    listState.animateScrollToItem(position)
}
