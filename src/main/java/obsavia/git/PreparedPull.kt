/*
 * Pairs a pull's GitResult with an OperationIntent that may be null.
 */
package obsavia.git

data class PreparedPull(
    val result: GitResult,
    val intent: OperationIntent?,
)
