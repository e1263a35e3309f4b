/*
 * Chooses the request body shape that AiModelRequest.payload builds.
 */
package obsavia.service

enum class AiProtocol { RESPONSES, CHAT_COMPLETIONS }
