package obsavia

/** Cancels the running operation. */
class CancelOperationAction(private val receiver: RunningOperation) : () -> Unit {
    /**
     * A plain () -> Unit, so it fits wherever a click handler is expected.
     */
    override fun invoke() = receiver.cancel()
}
