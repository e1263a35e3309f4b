package obsavia

/** The blocking Git operation currently running, kept so that it can be cancelled. */
class RunningOperation {
    private var thread: Thread? = null
    var cancelled: Boolean = false
        private set

    /**
     * Call on the working thread; cancel interrupts whichever thread called this.
     */
    @Synchronized fun begin() {
        thread = Thread.currentThread()
        cancelled = false
    }

    @Synchronized fun end() {
        thread = null
        // Clear any interrupt left over from a cancel so it does not affect later work on this thread.
        Thread.interrupted()
    }

    /**
     * With nothing running this does nothing and cancelled is unchanged.
     */
    @Synchronized fun cancel() {
        thread?.let {
            cancelled = true
            it.interrupt()
        }
    }
}
