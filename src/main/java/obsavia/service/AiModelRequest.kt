/*
 * Validates the endpoint, model name and input, then serializes them into a JSON request body
 * whose shape depends on protocol.
 */
package obsavia.service

import obsavia.ui.t
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal data class AiModelRequest(
    val protocol: AiProtocol,
    val endpoint: String,
    val model: String,
    val input: String,
) {
    fun payload(): String {
        // Called only for its checks; the parsed URI is discarded.
        serviceUri(endpoint)
        require(model.isNotBlank()) { t("Enter a model name", "请输入模型名称") }
        // Length is counted in UTF-16 chars against AI_INPUT_LIMIT, and blank input also fails.
        require(input.isNotBlank() && input.length <= AI_INPUT_LIMIT) { t("Input is empty or too long", "输入为空或过长") }
        return buildJsonObject {
            put("model", model)
            put("store", false)
            // RESPONSES puts the instructions and input at top level, while the other protocol
            // sends them as system and user messages.
            if (protocol == AiProtocol.RESPONSES) {
                put("instructions", AI_INSTRUCTIONS)
                put("input", input)
                put("max_output_tokens", 4096)
            } else {
                putJsonArray("messages") {
                    add(buildJsonObject {
                        put("role", "system")
                        put("content", AI_INSTRUCTIONS)
                    })
                    add(buildJsonObject {
                        put("role", "user")
                        put("content", input)
                    })
                }
                put("max_completion_tokens", 4096)
            }
        }.toString()
    }
}
