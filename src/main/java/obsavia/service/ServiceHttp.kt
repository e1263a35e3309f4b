/*
 * Sends GET or POST requests through one shared HttpClient and returns a ServiceReply, turning
 * failures into thrown errors with messages. Each call is checked by serviceUri, then waits on an
 * asynchronous send whose body passes through LimitedBody, so slow or oversized responses end the
 * call.
 */
package obsavia.service

import obsavia.ui.t
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal object ServiceHttp {
    // Caps the response body size; an oversized body cancels the subscription and fails with an error.
    private class LimitedBody(private val limit: Int) : HttpResponse.BodySubscriber<ByteArray> {
        private val delegate = HttpResponse.BodySubscribers.ofByteArray()
        private var subscription: Flow.Subscription? = null
        /**
         * Kept as Long so summed buffer sizes cannot overflow.
         */
        private var received = 0L

        override fun getBody(): CompletionStage<ByteArray> = delegate.body
        override fun onSubscribe(value: Flow.Subscription) {
            subscription = value
            delegate.onSubscribe(value)
        }

        override fun onNext(items: List<ByteBuffer>) {
            received += items.sumOf { it.remaining().toLong() }
            // Over the limit, the body future fails, and that failure reaches request as an
            // ExecutionException.
            if (received > limit) {
                subscription?.cancel()
                delegate.onError(IOException("Response too large"))
            } else {
                delegate.onNext(items)
            }
        }

        override fun onError(error: Throwable) = delegate.onError(error)
        override fun onComplete() = delegate.onComplete()
    }

    /**
     * Redirects are never followed, so a 3xx comes back as its own status.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    fun request(
        uri: URI,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        timeoutSeconds: Long = 45,
    ): ServiceReply {
        // The query is cut off first because serviceUri rejects any query.
        serviceUri(uri.toString().substringBefore('?'))
        val builder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Accept", "application/json")
            .header("User-Agent", "Preflight")
        try {
            // Header names or values the builder refuses surface as IllegalArgumentException.
            headers.forEach { (key, value) -> builder.header(key, value) }
        } catch (_: IllegalArgumentException) {
            error(t(
                "Invalid request header. Check the token for unsupported characters.",
                "请求头无效，请检查令牌是否包含不支持的字符。"
            ))
        }
        if (body == null) {
            builder.GET()
        } else {
            builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
        }
        // 8 * 1024 * 1024 is 8,388,608 bytes.
        val future = client.sendAsync(builder.build()) { LimitedBody(8 * 1024 * 1024) }
        val response = try {
            // timeoutSeconds bounds both the request and this wait, and whichever fires first ends
            // the call.
            future.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            future.cancel(true)
            error(t("Service request timed out", "服务请求超时"))
        } catch (_: InterruptedException) {
            future.cancel(true)
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt()
            throw CancellationException("Request cancelled")
        } catch (e: ExecutionException) {
            // Every other failure, including the size cap, gets the generic message.
            if (e.cause is HttpTimeoutException) error(t("Service request timed out", "服务请求超时"))
            error(t(
                "Service connection failed or response exceeded 8 MiB",
                "服务连接失败或响应超过 8 MiB"
            ))
        }
        // Status is not checked here, so callers handle non-2xx replies.
        return ServiceReply(
            response.statusCode(),
            response.headers().map(),
            response.body().decodeToString(),
        )
    }
}

internal fun serviceUri(value: String): URI {
    val uri = try {
        URI(value)
    } catch (_: Exception) {
        error(t("Enter a valid service URL", "请输入有效的服务 URL"))
    }
    val safe = uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null &&
        uri.rawFragment == null && (uri.scheme == "https" ||
        uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1", "[::1]"))
    require(safe) {
        t(
            "Use HTTPS, or HTTP on localhost; credentials must not appear in the URL",
            "请使用 HTTPS 或本机 HTTP，URL 中不得包含凭证"
        )
    }
    // uri.path is percent-decoded, so encoded dot segments such as %2e%2e are caught too.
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
 * Gives an empty string when the key is missing, not a primitive, or JSON null.
 */
internal fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * A literal '+' is already encoded as %2B, so the replace only turns spaces into %20: "a b+c"
 * becomes a%20b%2Bc.
 */
internal fun encodeUrlSegment(value: String) =
    URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
