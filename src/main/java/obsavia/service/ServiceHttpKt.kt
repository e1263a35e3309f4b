package obsavia.service

import obsavia.ui.t
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun serviceUri(value: String): URI {
    val uri = try {
        URI(value)
    } catch (_: Exception) {
        error(t("Enter a valid service URL", "请输入有效的服务 URL"))
    }
    // java.net.URI keeps brackets around an IPv6 host, hence "[::1]".
    val safe = uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null &&
        uri.rawFragment == null && (uri.scheme == "https" ||
        uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1", "[::1]"))
    require(safe) {
        t(
            "Use HTTPS, or HTTP on localhost; credentials must not appear in the URL",
            "请使用 HTTPS 或本机 HTTP，URL 中不得包含凭证"
        )
    }
    // Compares decoded segments, so encoded "%2e%2e" is rejected too.
    require(uri.path.split('/').none { it == "." || it == ".." }) {
        "Service URL cannot contain relative path segments"
    }
    return uri
}

internal fun parseServiceJson(text: String): JsonElement = try {
    Json.parseToJsonElement(text)
} catch (_: Exception) {
    error(t("Service returned invalid JSON", "服务返回了无效 JSON"))
}

/**
 * Missing keys, non-primitive values and JSON null all yield "".
 */
internal fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * URLEncoder encodes for forms, turning spaces into '+'. A literal '+' is already %2B, so only
 * spaces change.
 */
internal fun encodeUrlSegment(value: String) =
    URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
