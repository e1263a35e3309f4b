package obsavia.platform

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Persists the window size in a debounced single-shot way: resize events
 * arriving within one second of each other are coalesced and only the
 * latest size is written.
 */
class WindowSizeSaver(private val save: (WindowSize) -> Unit) : AutoCloseable {
    // Single daemon thread so writes happen off the caller's thread.
    private val writer = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "preflight-window-size").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    private var pending: ScheduledFuture<*>? = null
    private var closed = false

    /**
     * Schedule a debounced write of [size], cancelling any previous
     * pending write. No-op after [close].
     */
    fun resize(size: WindowSize) {
        // A zero or negative dimension returns before the cancel below, so it never displaces a
        // pending write of a valid size.
        if (closed || size.width <= 0 || size.height <= 0) return
        // cancel(false) lets a save that has already started finish; only a write still waiting
        // out its delay is dropped.
        pending?.cancel(false)
        try {
            // Quiet period of 1 s after the last resize before writing.
            pending = writer.schedule(Runnable {
                try {
                    save(size)
                } catch (_: Exception) {
                }
            }, 1000L, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // Scheduler not running, e.g. `close()` raced us; this update is dropped.
        }
    }

    /**
     * shutdownNow discards a queued write and interrupts a running one, so a size given within the
     * last second before close is not saved.
     */
    override fun close() {
        closed = true
        pending?.cancel(false)
        writer.shutdownNow()
    }
}
