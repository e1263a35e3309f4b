package obsavia.git

import java.util.concurrent.CancellationException

private const val FieldSeparator = '\u001F'

internal fun attemptGitOperation(op: () -> GitResult): GitResult =
    try {
        op()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GitResult(GitFailure.OTHER, e.message?.takeIf { it.isNotBlank() } ?: e.toString())
    }

internal fun parseStashList(text: String): List<StashEntry> =
    text.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull(::parseStashListLine)
        .toList()

private fun parseStashListLine(line: String): StashEntry? {
    // With limit 4, a subject that itself contains the separator stays whole in the last part.
    val parts = line.split(FieldSeparator, limit = 4)
    if (parts.size < 4) return null
    val subject = parts[3]
    return StashEntry(
        ref = parts[0],
        hash = parts[1],
        message = subject.substringAfter(": ", subject),
        // git writes "WIP on <branch>: …" / "On <branch>: …"
        branch = subject.substringBefore(":").removePrefix("WIP on ").removePrefix("On ").trim(),
        timestamp = parts[2].toLongOrNull() ?: 0,
    )
}

internal fun parseNameStatus(text: String): List<StashFile> {
    // Empty tokens are dropped, including the one after the final NUL terminator.
    val tokens = text.split('\u0000').filter { it.isNotEmpty() }
    val files = mutableListOf<StashFile>()
    var i = 0
    while (i < tokens.size) {
        // Only the first character is kept, so a scored status such as "R100" becomes 'R'.
        val status = tokens[i++].first()
        if (status == 'R' || status == 'C') i++   // skip the old-path token
        tokens.getOrNull(i++)?.let { files += StashFile(it, status) }
    }
    return files
}

internal fun parseStatus(text: String): List<WorkingFile> {
    val tokens = text.split('\u0000')
    val files = mutableListOf<WorkingFile>()
    var i = 0
    while (i < tokens.size) {
        val entry = tokens[i++]
        // Each entry is "XY path": the path starts at index 3, e.g. "M  a.txt" gives 'M', ' ',
        // "a.txt". Shorter tokens, like the trailing empty one, are skipped.
        if (entry.length < 4) continue
        val x = entry[0]
        val y = entry[1]
        val rename = x == 'R' || x == 'C' || y == 'R' || y == 'C'
        // For renames and copies, the token after the entry holds the original path, so it is
        // consumed here.
        files += WorkingFile(entry.substring(3), if (rename) tokens.getOrNull(i++) else null, x, y)
    }
    return files
}

internal fun errorSummary(output: String): String {
    val lines = output.lines().map(String::trim).filter(String::isNotEmpty)
    // The last error or fatal line is preferred over earlier context.
    lines.lastOrNull { it.startsWith("error:") || it.startsWith("fatal:") }?.let {
        return it.removePrefix("error:").removePrefix("fatal:").trim()
    }
    // Hint lines are skipped unless nothing else is left.
    return lines.lastOrNull { !it.startsWith("hint:") } ?: lines.lastOrNull().orEmpty()
}

internal fun classifyFailure(output: String): GitFailure = when {
    // The first matching pattern wins.
    "is not fully merged" in output -> GitFailure.NOT_MERGED
    "CONFLICT" in output || "Automatic merge failed" in output ||
        "after resolving the conflicts" in output -> GitFailure.CONFLICT
    "[rejected]" in output || "non-fast-forward" in output ||
        "fetch first" in output -> GitFailure.REJECTED
    listOf(
        "Permission denied", "Authentication failed", "could not read Username",
        "could not read Password", "Host key verification failed", "terminal prompts disabled",
    ).any { it in output } -> GitFailure.AUTH
    else -> GitFailure.OTHER
}

/** Guesses a directory name for a cloned URL (`repo-name`, dropping `.git`). */
internal fun repoNameFromUrl(url: String): String = url.trim().trimEnd('/')
    .removeSuffix(".git").substringAfterLast('/').substringAfterLast(':').ifEmpty { "repo" }
