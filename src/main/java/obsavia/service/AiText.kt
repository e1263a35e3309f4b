/*
 * Collects text up to 119,800 characters, dropping the excess and marking the result partial so
 * toString appends a notice.
 */
package obsavia.service

internal class AiText {
    private val out = StringBuilder()
    var partial = false

    fun add(text: String) {
        // With 10 characters left, a 25-character text appends only its first 10.
        val remaining = 119_800 - out.length
        if (text.length > remaining) {
            if (remaining > 0) out.append(text.take(remaining))
            partial = true
        } else {
            out.append(text)
        }
    }

    override fun toString(): String =
        out.toString() + if (partial) "\n[PARTIAL SNAPSHOT: some content omitted or truncated.]\n" else ""
}
