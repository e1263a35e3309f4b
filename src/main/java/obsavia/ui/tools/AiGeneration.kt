package obsavia.ui.tools

import obsavia.service.AiContext
import obsavia.service.AiModelRequest

/**
 * The context, request, and token a generation is derived from.
 */
private class AiGeneration(
    val context: AiContext,
    val request: AiModelRequest,
    val token: String,
)
