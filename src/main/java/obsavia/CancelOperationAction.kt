package obsavia

/** Cancels the running operation. */
class CancelOperationAction(private val runningOperation: RunningOperation) : () -> Unit {
    /**
     * A plain () -> Unit, so it fits wherever a click handler is expected.
     */
    override fun invoke() = runningOperation.cancel()
}
