package obsavia.git

import obsavia.ui.t

data class InteractiveRebasePlan(
    val base: String,
    val head: String,
    val commits: List<CommitInfo>,
    val edits: List<RebaseEdit>,
) {
    fun validate() {
        // Allowed range is 1 to 500 commits inclusive.
        require(commits.isNotEmpty() && commits.size <= 500) {
            t("Choose between 1 and 500 commits", "请选择 1 至 500 个提交")
        }
        // Edits may reorder the commits but must hold the same ids in the same count.
        require(edits.size == commits.size && edits.map { it.id }.toSet() == commits.map { it.id }.toSet()) {
            "Every original commit must appear exactly once"
        }
        // Ids must be 40 lowercase hex characters, and commits with two or more parents (merges)
        // are rejected.
        require(commits.all { Regex("[0-9a-f]{40}").matches(it.id) && it.parents.size <= 1 }) {
            "Only linear commit ranges are supported"
        }
        // keptPrevious becomes true once any earlier edit is not DROP, and a later DROP does not
        // reset it: [DROP, SQUASH] fails, while [PICK, DROP, FIXUP] passes.
        var keptPrevious = false
        edits.forEach { edit ->
            require(
                edit.action !in setOf(RebaseAction.SQUASH, RebaseAction.FIXUP) || keptPrevious,
            ) { t("Squash and fixup need a preceding kept commit", "合并和修补之前必须有保留的提交") }
            require(
                edit.action != RebaseAction.REWORD ||
                    (edit.message.isNotBlank() && !edit.message.contains('\u0000')),
            ) { t("Enter a nonempty commit message without NUL characters", "请输入不含 NUL 字符的非空提交说明") }
            if (edit.action != RebaseAction.DROP) keptPrevious = true
        }
    }

    fun todo(): String {
        validate()
        // getValue cannot miss here because validate has matched the edit ids to the commit ids.
        val byId = commits.associateBy { it.id }
        // Holds the final message for the most recent kept commit, and squashed messages are
        // appended to it.
        var pendingMessage = ""
        val text = buildString {
            edits.forEach { edit ->
                val commit = byId.getValue(edit.id)
                when (edit.action) {
                    RebaseAction.PICK -> {
                        appendLine("pick ${edit.id}")
                        pendingMessage = commit.fullMessage.trimEnd()
                    }
                    RebaseAction.REWORD -> {
                        // A reword is written as a plain pick plus an exec amend, so git's own
                        // reword step is not used.
                        appendLine("pick ${edit.id}")
                        pendingMessage = edit.message.trimEnd()
                        append(messageCommand(pendingMessage))
                    }
                    RebaseAction.SQUASH -> {
                        // The fixup discards B's message, and the amend then writes the combined
                        // text: pick A "a" followed by squash B "b" gives "a\n\nb".
                        appendLine("fixup ${edit.id}")
                        pendingMessage += "\n\n" + commit.fullMessage.trimEnd()
                        append(messageCommand(pendingMessage))
                    }
                    // A fixup leaves pendingMessage unchanged, so its own message is lost.
                    RebaseAction.FIXUP -> appendLine("fixup ${edit.id}")
                    RebaseAction.DROP -> appendLine("drop ${edit.id}")
                }
            }
        }
        // toByteArray uses UTF-8 here, so the 2 MiB cap counts encoded bytes.
        require(text.toByteArray().size <= 2 * 1024 * 1024) {
            t("Edited plan is too large. Shorten messages or select fewer commits.", "编辑计划过大，请缩短说明或减少提交数量。")
        }
        return text
    }

    private fun messageCommand(message: String): String {
        require(!message.contains('\u0000')) { "Commit message contains a NUL character" }
        val bytes = (message + "\n").toByteArray(Charsets.UTF_8)
        require(bytes.size <= 16 * 1024) {
            t("Combined commit message exceeds 16 KiB", "合并后的提交说明超过 16 KiB")
        }
        // Every byte becomes an octal escape, so printf reproduces the message exactly and the shell sees no quotes.
        val payload = bytes.joinToString(separator = "") { "\\0" + (it.toInt() and 0xff).toString(8).padStart(3, '0') }
        // For example, 'a' (0x61) becomes \0141. --cleanup=verbatim keeps the message as given,
        // and -F - reads it from printf's output.
        return "exec printf '%b' '$payload' | git -c core.editor=true commit --amend " +
            "--allow-empty --cleanup=verbatim -F -\n"
    }
}
