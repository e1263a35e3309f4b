package obsavia.logic

import java.io.File

const val TEXT_PREVIEW_MAX_BYTES = 512 * 1024

private val MarkdownExtensions = setOf("md", "markdown", "mdown", "mkdn", "mkd")

/** Reads [file] as text for preview (at most [TEXT_PREVIEW_MAX_BYTES]); null when blank or unreadable. */
fun loadTextDocument(file: File, workTree: File): TextDocument? = runCatching {
    // One byte past the limit is read only to detect that the file is longer.
    val bytes = file.inputStream().use { it.readNBytes(TEXT_PREVIEW_MAX_BYTES + 1) }
    val truncated = bytes.size > TEXT_PREVIEW_MAX_BYTES
    // Drops a leading byte order mark so it does not show in the preview.
    val raw = String(bytes, 0, minOf(bytes.size, TEXT_PREVIEW_MAX_BYTES), Charsets.UTF_8).removePrefix("\uFEFF")
    // Cutting at the byte limit can split a multibyte character into trailing U+FFFD; those are
    // trimmed only when truncated.
    val text = if (truncated) raw.trimEnd('\uFFFD') else raw
    if (text.isBlank()) null
    else TextDocument(
        file = file,
        path = file.relativeTo(workTree).invariantSeparatorsPath,
        text = text,
        markdown = if (file.extension.lowercase() in MarkdownExtensions) parseMarkdown(text) else null,
        truncated = truncated,
    )
}.getOrNull()

/** Filenames treated as a project README. */
private val ReadmeName =
    Regex("(?i)readme(?:\\.(md|markdown|mdown|mkdn|mkd|txt|rst|adoc|asciidoc|org))?")

/**
 * Chinese README variants: `README.zh.md`, `README.zh-CN.md`, `README_zh_cn.md`,
 * `README.zh-Hans.md`, … (optional suffix `cn`, `hans` or `sc`).
 */
private val ChineseReadme = Regex("(?i)readme[._-]zh(?:[-_](?:cn|hans|sc))?\\.(md|markdown)")

/**
 * The project root's README — found in the working tree root, `.github/`, or `docs/`.
 * With [preferChinese], a Chinese variant wins at the root level (shortest name →
 * plain `README.zh.md` before `README_zh_hans.md`).
 */
fun findReadme(workTree: File, preferChinese: Boolean = false): File? {
    // Chinese variants are searched only in the root, before any plain README.
    if (preferChinese) {
        findReadmeFiles(workTree)
            .filter { it.name.matches(ChineseReadme) }
            .minByOrNull { it.name.length }
            ?.let { return it }
    }
    for (dir in listOf(workTree, File(workTree, ".github"), File(workTree, "docs"))) {
        findReadmeFiles(dir)
            .filter { it.name.matches(ReadmeName) }
            .minByOrNull { readmeRank(it.name) } // md > other markdown > extensionless > txt > other markup
            ?.let { return it }
    }
    return null
}

/** Precedence among same-dir README candidates: Markdown-ish first, txt later. */
private fun readmeRank(name: String): Int {
    val extension = name.substringAfter('.', "").lowercase()
    // Unknown extensions rank after txt, shorter first: rst gets 7, asciidoc 12.
    return when {
        extension == "md" -> 0
        extension in MarkdownExtensions -> 1
        extension.isEmpty() -> 2
        extension == "txt" -> 3
        else -> 4 + extension.length
    }
}

fun File.loadReadme(preferChinese: Boolean = false): TextDocument? {
    val file = findReadme(this, preferChinese) ?: return null
    return loadTextDocument(file, this)
}

/**
 * A missing or non-directory path makes listFiles return null, hence an empty list.
 */
private fun findReadmeFiles(dir: File): List<File> = dir.listFiles()?.filter { it.isFile }.orEmpty()
