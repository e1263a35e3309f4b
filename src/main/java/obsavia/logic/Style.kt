/*
 * Inline text formatting: bold, italic, strike, code and an optional link.
 */
package obsavia.logic

/**
 * Every default is off or null, so Style() means plain, unlinked text.
 */
internal data class Style(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val strike: Boolean = false,
    val link: String? = null,
    val code: Boolean = false,
)
