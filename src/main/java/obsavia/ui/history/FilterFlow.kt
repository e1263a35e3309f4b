package obsavia.ui.history

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies a boolean-channel near-end filter that only emits `true` values.
 * This is used by the commits near-end logic to produce a filtered Flow<Boolean>
 * that emits only when the end-of-list condition is met.
 */
public class FilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect re-collects upstream through a new FilterCollector, so false values never
        // reach the collector.
        upstream.collect(FilterCollector(collector))
    }
}
