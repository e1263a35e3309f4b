package obsavia.git

fun formatGitCommand(args: List<String>): String {
    fun redact(value: String): String {
        // Replaces URL user info before '@', then any query or fragment.
        val authority = Regex("""(?i)(https?://)[^/\s@]+@""").replace(value, "$1<redacted>@")
        val redactedQuery = Regex("""(?i)(https?://[^\s?#]+)[?#][^\s]*""").replace(authority, "$1?<redacted>")
        val changed = Regex("""(?i)(extraheader|authorization|password|token|secret)=""")
        // When a credential-like key appears, everything after the first '=' is hidden. For
        // example, "http.extraheader=x" becomes "http.extraheader=<redacted>".
        return if (changed.containsMatchIn(redactedQuery)) "${redactedQuery.substringBefore('=')}=<redacted>" else redactedQuery
    }

    fun quote(value: String): String =
        if (value.isNotEmpty() && value.all { it.isLetterOrDigit() || it in "@%_+=:,./-" }) {
            value
        } else {
            "'" + value.replace("'", "'\"'\"'") + "'"
        }

    return (listOf("git") + args.map(::redact)).joinToString(" ", transform = ::quote)
}
