package obsavia.git

/**
 * Captured output of one finished `git` process. [uncertain] marks a run whose
 * outcome is unknown; its [result] is then a [GitFailure.UNKNOWN] failure.
 */
data class GitExecution(
    val exitCode: Int,
    val stdout: ByteArray,
    val stderr: ByteArray,
    val uncertain: Boolean = false,
) {
    val text: String get() = stdout.toString(Charsets.UTF_8)
    val output: String
        get() = listOf(text.trimEnd(), stderr.toString(Charsets.UTF_8).trimEnd())
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    fun result(): GitResult = GitResult(
        failure = when {
            // This is checked before the exit code, so an uncertain run is never reported as
            // success, even when it exits with 0.
            uncertain -> GitFailure.UNKNOWN
            exitCode == 0 -> null
            else -> classifyFailure(output)
        },
        output = output,
    )

    fun requireSuccess(): ByteArray {
        // An uncertain run throws even when the exit code is 0.
        if (exitCode != 0 || uncertain) {
            throw IllegalStateException(output.ifBlank { "git exited with $exitCode" })
        }
        return stdout
    }
}
