package obsavia.logic

/**
 * Parses the inline Markdown vocabulary — emphasis, strong, strikethrough, inline code, links,
 * images (reduced to their alt text; an image is never fetched) — plus CommonMark escapes and the
 * inline HTML a README actually uses.
 *
 * The emphasis scan follows CommonMark's delimiter rules in simplified form: a run opens emphasis
 * only when not followed by whitespace, closes only when not preceded by whitespace, and never
 * intra-word for `_`.
 *
 * Code spans are never parsed for anything else: `` `**x**` `` displays `**x**`.
 */
internal class InlineParser(private val references: Map<String, String>) {

    private val out = ArrayList<MdSpan>()
    private val text = StringBuilder()

    private var style = Style()
    private val tags = ArrayList<Pair<String, Style>>()

    fun parse(source: String): List<MdSpan> {
        // All parse state lives in fields, so it is reset here to make the parser reusable across
        // calls.
        out.clear(); text.clear(); style = Style(); tags.clear()
        run(source)
        flushText()
        return merge(out)
    }

    private fun flushText() {
        if (text.isEmpty()) return
        out += MdSpan(text.toString(), style.bold, style.italic, style.strike, style.code, style.link)
        text.clear()
    }

    /** Close the current run, apply [next] for the duration of [body], then restore the previous style. */
    private inline fun withStyle(next: Style, body: () -> Unit) {
        flushText()
        val saved = style
        style = next
        body()
        flushText()
        style = saved
    }

    private fun run(s: String) {
        var i = 0
        while (i < s.length) {
            val c = s[i]

            // 1. A backslash makes one punctuation character literal.
            if (c == '\\' && i + 1 < s.length && s[i + 1] in Punctuation) {
                text.append(s[i + 1]); i += 2; continue
            }

            // 2. Code spans — opaque, and they take precedence over everything below.
            if (c == '`') {
                val n = countRun(s, i, '`')
                val close = findTicks(s, i + n, n)
                // An unmatched backtick run is emitted literally as a whole, so a later single
                // tick cannot pair with part of it.
                if (close < 0) { text.append("`".repeat(n)); i += n; continue }
                var code = s.substring(i + n, close).replace('\n', ' ')
                // A single space on each side is stripped so a code span can contain a backtick.
                if (code.length > 2 && code.startsWith(" ") && code.endsWith(" ") && code.isNotBlank()) {
                    code = code.substring(1, code.length - 1)
                }
                flushText()
                // The code span keeps the surrounding bold, italic, strike and link.
                out += MdSpan(code, style.bold, style.italic, style.strike, code = true, style.link)
                i = close + n
                continue
            }

            // 3. Images and links.
            if (c == '!' && s.startsWith("![", i)) {
                val link = parseLink(s, i + 1)
                if (link == null) { text.append(c); i++; continue }
                // Blank alt text yields no span at all, but the image syntax is still consumed.
                if (!link.label.isBlank()) {
                    flushText()
                    // Alt text only, clearly render-only; the URL is never touched.
                    out += MdSpan(stripMarkup(link.label), link = style.link, image = true)
                }
                i = link.end
                continue
            }
            if (c == '[') {
                val link = parseLink(s, i)
                if (link == null) { text.append(c); i++; continue }
                // The outer link wins, so a link nested in a link label keeps the outer URL. The
                // label is parsed recursively so emphasis inside it still works.
                withStyle(style.copy(link = style.link ?: link.url)) { run(link.label) }
                i = link.end
                continue
            }
            // 3b. A `https://...` pasted without ceremony becomes a link to itself — only when no
            //     real link is already in effect, and always rendered with its own text.
            if (c == 'h' && style.link == null && (i == 0 || !s[i - 1].isLetterOrDigit())) {
                val u = BareUrl.matchAt(s, i)
                if (u != null) {
                    val url = u.value
                    withStyle(style.copy(link = url)) { text.append(url) }
                    i += url.length
                    continue
                }
            }

            // 4. Raw HTML.
            if (c == '<') { i = html(s, i); continue }

            // 5. Entities.
            if (c == '&') {
                val m = Entity.matchAt(s, i)
                if (m == null) { text.append(c); i++; continue }
                // An entity that does not decode is kept verbatim.
                text.append(decodeEntity(m.groupValues[1]) ?: m.value)
                i += m.value.length
                continue
            }

            // 6. Strikethrough (two tildes).
            if (c == '~' && s.startsWith("~~", i)) {
                i = emphasis(s, i, "~~") { it.copy(strike = true) }
                continue
            }

            // 7. Emphasis and strong.
            if (c == '*' || c == '_') {
                val run = countRun(s, i, c)
                val prev = if (i > 0) s[i - 1] else ' '
                // `_` does not open emphasis inside a word: snake_case stays snake_case.
                if (c == '_' && prev.isLetterOrDigit()) { text.append(c.toString().repeat(run)); i += run; continue }
                // Runs of two or more open strong; a single delimiter opens emphasis.
                i = if (run >= 2) emphasis(s, i, "$c$c") { it.copy(bold = true) }
                    else emphasis(s, i, c.toString()) { it.copy(italic = true) }
                continue
            }

            text.append(c)
            i++
        }
    }

    /**
     * Parse a run delimited by [delimiter] starting at [open]. On failure the delimiter is emitted
     * literally and scanning resumes after it, so `a*b` is three characters, not a fault.
     */
    private fun emphasis(s: String, open: Int, delimiter: String, apply: (Style) -> Style): Int {
        val contentStart = open + delimiter.length
        // An opener followed by whitespace is plain text, not the `*` in `2 * 3`.
        if (contentStart >= s.length || s[contentStart].isWhitespace()) { text.append(delimiter); return contentStart }

        val closeChar = delimiter[0]
        var searchFrom = contentStart
        while (true) {
            val close = s.indexOf(delimiter, searchFrom)
            if (close < 0) { text.append(delimiter); return contentStart }

            // For `**`, step to the last adjacent delimiter character so `a **b***` closes on the
            // run's tail rather than stopping early inside it.
            var end = close
            if (delimiter.length == 2) while (end + 2 < s.length && s[end + 2] == closeChar) end++

            val content = s.substring(contentStart, end)
            val after = s.getOrNull(end + delimiter.length)
            val valid = content.isNotEmpty() &&
                !content.last().isWhitespace() &&
                // A single delimiter does not close when it touches another delimiter character.
                (delimiter.length != 1 || (after != closeChar && s[end - 1] != closeChar)) &&
                // `_` does not close inside a word: `foo_bar_baz` is one word, not italics.
                (delimiter[0] != '_' || after == null || !after.isLetterOrDigit()) &&
                balancedCode(content)
            // This keeps searching for a later closer past the rejected one.
            if (!valid) { searchFrom = end + 1; continue }

            withStyle(apply(style)) { run(content) }
            return end + delimiter.length
        }
    }

    /** Emphasis may not wrap a half-open code span, or vice versa. */
    private fun balancedCode(content: String): Boolean = content.count { it == '`' } % 2 == 0

    // ───────────────────────────── inline HTML ─────────────────────────────

    /**
     * One inline HTML construct at [open]: autolinks become links, styling tags style what follows
     * until closed, `<br>` breaks the line, `<img>` keeps its alt text, comments and any other tag
     * are dropped, and a `<` that starts nothing stays literal. Returns the index after it.
     */
    private fun html(s: String, open: Int): Int {
        Autolink.matchAt(s, open)?.let { auto ->
            val target = auto.groupValues[1]
            val link = if ('@' in target && ':' !in target) "mailto:$target" else target
            withStyle(style.copy(link = link)) { text.append(target) }
            return open + auto.value.length
        }
        if (s.startsWith("<!--", open)) {
            val end = s.indexOf("-->", open + 4)
            // An unterminated comment swallows the rest of the input.
            return if (end < 0) s.length else end + 3
        }
        // This `run { }` is the standard-library scope function, since the member run takes a
        // String. A `<` that matches no tag is emitted literally and scanning resumes one
        // character later.
        val m = HtmlTag.matchAt(s, open) ?: run { text.append('<'); return open + 1 }
        val closing = m.groupValues[1].isNotEmpty()
        val name = m.groupValues[2].lowercase()
        val attrs = HtmlAttribute.findAll(m.groupValues[3])
            .associate { it.groupValues[1].lowercase() to (it.groups[2] ?: it.groups[3] ?: it.groups[4])!!.value }

        val newStyle: ((Style) -> Style)? = when (name) {
            "strong", "b" -> { s2: Style -> s2.copy(bold = true) }
            "em", "i" -> { s2: Style -> s2.copy(italic = true) }
            "a" -> { s2: Style -> s2.copy(link = s2.link ?: attrs["href"]) }
            "code", "kbd" -> { s2: Style -> s2.copy(code = true) }
            "del", "s", "strike" -> { s2: Style -> s2.copy(strike = true) }
            "h1", "h2", "h3", "h4", "h5", "h6" -> { s2: Style -> s2.copy(bold = true) }
            else -> null
        }

        // This runs for opening and closing tags alike, before the tag's own effect.
        if (name in HtmlBreakTags) lineBreak()
        when {
            name == "br" -> text.append('\n')
            name == "img" && !closing -> attrs["alt"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
                flushText()
                out += MdSpan(decodeEntities(it), link = style.link, image = true)
            }
            // A self-closing form such as `<b/>` styles nothing.
            newStyle != null && !closing && !m.value.endsWith("/>") -> {
                // The style in effect before the tag is saved with its name, so the matching close
                // restores it exactly.
                flushText(); tags += name to style; style = newStyle(style)
            }
            newStyle != null && closing -> {
                // Close back to the nearest matching open tag; an unmatched `</b>` restores nothing.
                val index = tags.indexOfLast { it.first == name }
                if (index >= 0) {
                    flushText()
                    style = tags[index].second
                    // Closing an outer tag also pops every tag opened after it, so `<b><i>x</b>y`
                    // renders y with neither bold nor italic.
                    while (tags.size > index) tags.removeAt(tags.lastIndex)
                }
            }
        }
        return open + m.value.length
    }

    /** A block-level tag inside inline content ends the visual line. */
    private fun lineBreak() {
        // When the buffer is empty, the last emitted span decides. When nothing has been emitted
        // yet, no break is added at the very start.
        val tail = if (text.isEmpty()) out.lastOrNull()?.text ?: return else text
        // This avoids adding a break after blank text or where a newline already ends the line, so
        // adjacent block tags never stack empty lines.
        if (tail.isBlank() || tail.trimEnd(' ').endsWith("\n")) return
        text.append('\n')
    }

    // ───────────────────────────── links ─────────────────────────────

    private class Link(val label: String, val url: String?, val end: Int)

    /**
     * `[label](url)`, `[label][ref]`, `[ref][]`, or a bare `[ref]`. The label honours brackets,
     * backslashes, and code spans — a `]` inside a code span does not close the link.
     */
    private fun parseLink(s: String, open: Int): Link? {
        var i = open
        var depth = 0
        var close = -1
        while (i < s.length) {
            when (s[i]) {
                '\\' -> i++
                '`' -> { val n = countRun(s, i, '`'); val e = findTicks(s, i + n, n); if (e > 0) i = e + n - 1 }
                '[' -> depth++
                ']' -> { depth--; if (depth == 0) { close = i; break } }
            }
            i++
        }
        if (close < 0) return null
        val label = s.substring(open + 1, close)

        // Inline destination.
        if (close + 1 < s.length && s[close + 1] == '(') {
            var p = close + 2
            var parens = 1
            while (p < s.length) {
                when (s[p]) {
                    '\\' -> p++
                    '(' -> parens++
                    ')' -> { parens--; if (parens == 0) break }
                }
                p++
            }
            if (p >= s.length) return null
            val dest = s.substring(close + 2, p).trim()
            // `<url>` may contain spaces; otherwise the title (the first whitespace onward) is dropped.
            val url = if (dest.startsWith("<")) dest.substringAfter('<').substringBefore('>')
                      else dest.split(Regex("\\s+"), limit = 2)[0]
            return Link(label, url, p + 1)
        }

        // Reference destination.
        if (close + 1 < s.length && s[close + 1] == '[') {
            val second = s.indexOf(']', close + 2)
            if (second > 0) {
                // For `[ref][]`, the empty second brackets fall back to the label.
                val ref = s.substring(close + 2, second).ifBlank { label }
                // If `[a][b]` names an unknown reference, parsing falls through and tries the
                // label alone. The link then ends after `[a]` and `[b]` is scanned as ordinary
                // text.
                references[normalizeLabel(ref)]?.let { return Link(label, it, second + 1) }
            }
        }
        /**
         * This is the shortcut form. When there is no match the caller emits `[` literally.
         */
        references[normalizeLabel(label)]?.let { return Link(label, it, close + 1) }
        return null
    }

    /** The plain text an inline run shows, as an image's alt text. */
    private fun stripMarkup(label: String): String = InlineParser(references).parse(label).joinToString("") { it.text }
}

/** ASCII punctuation, the characters a backslash can escape. */
private const val Punctuation = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

/** Tags that end the visual line where they open or close. */
private val HtmlBreakTags = setOf(
    "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "table", "tr", "td", "th",
    "blockquote", "pre", "hr", "center", "details", "summary", "section", "header", "footer", "dl", "dt", "dd",
)

/** A GFM bare URL; trailing punctuation stays outside it. */
private val BareUrl = Regex("https?://[^\\s<>\"]+?(?=[?!.,:;*_~'\")\\]]*(?:[\\s<]|$))")
/** A named, decimal or hexadecimal character reference; group 1 is what sits between `&` and `;`. */
private val Entity = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});")
/** `<scheme:...>` or `<user@host>`; group 1 is the target. */
private val Autolink = Regex(
    "<([A-Za-z][A-Za-z0-9+.-]{1,31}:[^\\s<>]*|[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*)>"
)
/** An opening or closing tag: `/` (group 1), the name (2) and the attribute text (3). */
private val HtmlTag = Regex(
    "<(/?)([A-Za-z][A-Za-z0-9-]*)((?:\\s+[A-Za-z_:][A-Za-z0-9_.:-]*(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'=<>`]+))?)*)\\s*/?>"
)
/** One `name=value` attribute: the name (group 1) and a double-quoted (2), single-quoted (3) or bare (4) value. */
private val HtmlAttribute = Regex("([A-Za-z_:][A-Za-z0-9_.:-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+))")

private val NamedEntities = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
    "copy" to "©", "reg" to "®", "trade" to "™", "hellip" to "…", "mdash" to "—", "ndash" to "–",
    "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”", "laquo" to "«", "raquo" to "»",
    "middot" to "·", "bull" to "•", "times" to "×", "divide" to "÷", "deg" to "°", "plusmn" to "±",
    "sect" to "§", "para" to "¶", "euro" to "€", "pound" to "£", "yen" to "¥", "cent" to "¢",
    "larr" to "←", "rarr" to "→", "uarr" to "↑", "darr" to "↓", "harr" to "↔",
)

/** Length of the run of [c] starting at [from]. */
private fun countRun(s: String, from: Int, c: Char): Int {
    var end = from
    while (end < s.length && s[end] == c) end++
    return end - from
}

/** Start of the next backtick run of exactly [n] at or after [from], or -1. */
private fun findTicks(s: String, from: Int, n: Int): Int {
    var i = from
    while (i < s.length) {
        if (s[i] != '`') { i++; continue }
        val run = countRun(s, i, '`')
        if (run == n) return i
        i += run
    }
    return -1
}

/** Joins neighbouring spans of the same style; images stay one span each. */
private fun merge(spans: List<MdSpan>): List<MdSpan> {
    val merged = ArrayList<MdSpan>(spans.size)
    for (span in spans) {
        val last = merged.lastOrNull()
        if (last != null && !last.image && !span.image && last.copy(text = span.text) == span) {
            merged[merged.lastIndex] = last.copy(text = last.text + span.text)
        } else merged += span
    }
    return merged
}

/** A reference label as matched: trimmed, inner whitespace collapsed, case folded. */
internal fun normalizeLabel(label: String): String = label.trim().replace(Regex("\\s+"), " ").lowercase()

/** The text an entity body ("amp", "#35", "#x23") stands for; null for an unknown name. */
private fun decodeEntity(body: String): String? {
    if (!body.startsWith("#")) return NamedEntities[body]
    val code = if (body[1] == 'x' || body[1] == 'X') body.substring(2).toInt(16) else body.substring(1).toInt()
    // NUL, surrogates and values past Unicode become the replacement character.
    return if (code == 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) "\uFFFD" else String(Character.toChars(code))
}

private fun decodeEntities(s: String): String = Entity.replace(s) { decodeEntity(it.groupValues[1]) ?: it.value }
