package obsavia.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The connection settings for the assistant: the protocol flavor to speak,
 * the endpoint and model to call, and an access token.
 */
class AiConnection {
    /** Whether the AI assistant is enabled at all -- off by default. */
    var enabled by mutableStateOf(false)
    /**
     * Each setting is Compose state, so readers recompose when it changes; the protocol starts as
     * RESPONSES.
     */
    var protocol by mutableStateOf(AiProtocol.RESPONSES)
    var endpoint by mutableStateOf("")
    var model by mutableStateOf("")
    var token by mutableStateOf("")
}
