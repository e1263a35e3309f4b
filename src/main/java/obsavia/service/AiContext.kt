package obsavia.service

/**
 * The repository context the assistant reads: [text] is the serialized context, [notice] is a
 * visible notice line, and [partial] marks context that is incomplete.
 */
data class AiContext(val head: String?, val stamp: String, val text: String, val notice: String, val partial: Boolean)
