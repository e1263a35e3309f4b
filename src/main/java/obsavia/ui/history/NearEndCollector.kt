package obsavia.ui.history

import androidx.compose.runtime.State

/**
 * Keeps near-end condition boolean stream wired to the load-more callback.
 */
internal class NearEndCollector(
    private val latestOnNearEnd: State<() -> Unit>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Reads the state on each emission so the newest callback runs; value is ignored.
        latestOnNearEnd.value()
    }
}
