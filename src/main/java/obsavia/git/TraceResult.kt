/*
 * Pairs a message with a location that may be null.
 */
package obsavia.git

data class TraceResult(
    val location: TraceLocation?,
    val message: String,
)
