package obsavia.ui.history

/**
 * Animates the list scroll to the item at [next].
 */
internal class ScrollToItemAction(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val next: Int,
) {
    suspend operator fun invoke() {
        // Suspends until the animation finishes; cancelling the calling coroutine stops it.
        listState.animateScrollToItem(next)
    }
}
