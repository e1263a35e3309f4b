/*
 * Holds one HTTP reply's status, headers and body, and turns a status outside 200..299 into an
 * IllegalStateException whose message is chosen by status code.
 */
package obsavia.service

import obsavia.ui.t

internal data class ServiceReply(val status: Int, val headers: Map<String, List<String>>, val body: String) {
    /**
     * Header names match ignoring case, and only the first value of the first matching entry is
     * returned; null when absent or listed empty.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()

    fun requireSuccess(): String {
        // Example: 302 falls to the redirect branch, while 500 reaches the generic text.
        check(status in 200..299) {
            when (status) {
                401 -> t("Authentication failed. Check the token.", "身份验证失败，请检查令牌。")
                403 -> t("Access denied or rate limited. Check permissions and try later.", "访问被拒绝或已限流，请检查权限后稍后重试。")
                404 -> t("Repository or resource not found, or not accessible to this token.", "仓库或资源不存在，或此令牌无权访问。")
                429 -> t("Rate limited. Wait before trying again.", "请求已限流，请等待后重试。")
                in 300..399 -> t("Service redirected the request. Check the configured URL; credentials were not forwarded.", "服务重定向了请求，请检查配置的 URL；凭证未被转发。")
                else -> t("Service returned HTTP $status", "服务返回 HTTP $status")
            }
        }
        return body
    }
}
