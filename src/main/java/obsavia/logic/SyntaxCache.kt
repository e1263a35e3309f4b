package obsavia.logic

import java.security.MessageDigest
import java.util.Locale
import java.util.LinkedHashMap

/** Highlights the rendered source of a side; null means plain text rendering —
 * unknown language, no source, or over the per-file caps. */
class SyntaxCache(private val budget: Long = 32L shl 20) {
    private data class Entry(val lines: List<SyntaxLine>, val bytes: Long)

    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true) // access-ordered LRU
    var usedBytes = 0L
        private set

    /** Memoized per (language, content). The hash keys the memo; runs bigger
     * than the whole budget are returned but not retained. */
    fun highlight(source: SourceCode?): List<SyntaxLine>? {
        source ?: return null
        val language = when (source.path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "js", "jsx" -> "javascript"
            "kt", "kts" -> "kotlin"
            "py" -> "python"
            "ts", "tsx" -> "typescript"
            "java" -> "java"
            "json" -> "json"
            else -> return null
        }
        // Chars never outnumber UTF-8 bytes, so this skips encoding text already too long.
        if (source.text.length > HIGHLIGHT_LIMIT) return null
        if (source.text.toByteArray(Charsets.UTF_8).size > HIGHLIGHT_LIMIT) return null
        // A trailing newline adds no line: "a\nb" and "a\nb\n" both count 2, and empty text counts
        // 1.
        val lineCount = source.text.count { it == '\n' } + if (source.text.endsWith('\n')) 0 else 1
        if (lineCount > 20000) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(source.text.toByteArray(Charsets.UTF_8))
        // The language prefix keeps identical content under different extensions apart.
        val key = language + digest.joinToString("") { "%02x".format(it) }
        synchronized(this) { entries[key]?.let { return it.lines } }
        // Lexing runs outside the lock, so concurrent misses on one key may both lex.
        val lines = lex(source.text, language)
        // Estimated retained size, e.g. 100 chars, 5 lines, 20 tokens: 200 + 480 + 1280 + 256 =
        // 2216.
        val weight = source.text.length.toLong() * 2 + lines.size.toLong() * 96 +
            lines.sumOf { it.tokens.size.toLong() * 64 } + 256
        synchronized(this) {
            val existing = entries[key]
            if (existing != null) return existing.lines // raced runs share one memo
            if (weight > budget) return lines // bigger than the whole budget: not retained
            while (usedBytes + weight > budget && entries.isNotEmpty()) {
                // In access order the first entry is the least recently used.
                val oldest = entries.entries.iterator()
                usedBytes -= oldest.next().value.bytes
                oldest.remove()
            }
            entries[key] = Entry(lines, weight)
            usedBytes += weight
        }
        return lines
    }

    /** Both sides of a diff, each on its own: a side without highlighting stays
     * plain while the other may still highlight. */
    fun highlight(sources: DiffSources): DiffSyntax =
        DiffSyntax(highlight(sources.old), highlight(sources.new))
}
