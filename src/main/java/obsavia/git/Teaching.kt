/*
 * Records, per thread, lessons that explain the Git commands an operation runs, and attaches them
 * to that operation's result. capture opens a recording scope on the calling thread, while note
 * and command add entries only inside such a scope and stop adding at 128 entries.
 * formatGitCommand turns an argument list into a shell-style line, masking URL credentials, URL
 * queries and some sensitive settings.
 */
package obsavia.git

import obsavia.ui.t

object Teaching {
    private val current = ThreadLocal<MutableList<GitLesson>>()

    fun capture(enabled: Boolean, action: () -> GitResult): GitResult {
        // A nested call reuses the outer scope, so lessons from the inner action land in the outer
        // list and are returned once, by the outermost capture.
        if (!enabled || current.get() != null) {
            return attemptGitOperation(action)
        }
        val lessons = mutableListOf<GitLesson>()
        current.set(lessons)
        try {
            val result = attemptGitOperation(action)
            // The list is read after the action returns, so entries added by nested captures are
            // included.
            return result.copy(lessons = lessons.toList())
        } finally {
            // Clearing in finally stops a throwing action from leaving a stale list on the thread,
            // which would make later captures look nested and skip recording.
            current.remove()
        }
    }

    fun note(en: String, zh: String) {
        // Entries past the 128 cap are silently dropped; the null first argument stands where
        // command passes the formatted command line.
        current.get()?.takeIf { it.size < 128 }?.add(GitLesson(null, t(en, zh)))
    }

    fun command(args: List<String>, input: Boolean = false) {
        val lessons = current.get()
        if (lessons == null || lessons.size >= 128) return
        var offset = 0
        // Skips leading "-c key=value" pairs, e.g. ["-c", "core.x=1", "commit"] gives offset 2 and
        // command "commit"; a trailing lone "-c" leaves command null and falls to the else text.
        while (args.getOrNull(offset) == "-c") offset += 2
        val command = args.getOrNull(offset)
        val action = when (command) {
            "rm" -> t(
                "Remove the selected paths from the index, and working tree unless --cached.",
                "移除所选路径；--cached 仅移出暂存区，否则也移除工作区文件。",
            )
            "revert" -> t("Create a commit reversing a change, or manage the active revert.", "创建反向改动提交，或处理进行中的回滚。")
            "cherry-pick" -> t("Apply the selected commit, or manage the active cherry-pick.", "应用所选提交，或处理进行中的 Cherry-pick。")
            "stash" -> t(
                "Save or manage stashed changes.",
                "保存或管理储藏改动。",
            )
            "switch", "checkout" -> t(
                "Switch the branch, commit or selected file version.",
                "切换分支、提交或所选文件版本。",
            )
            "rebase" -> t("Replay commits, or continue, skip or abort the active rebase.", "重放提交，或继续、跳过、中止当前变基。")
            "reset" -> t(
                "Move HEAD; the selected mode controls index and working files.",
                "移动 HEAD；所选模式决定暂存区和工作区的变化。",
            )
            "clean" -> t("Remove the selected untracked paths.", "移除所选未跟踪路径。")
            "apply" -> t(
                "Apply the selected patch to the index.",
                "将选中的补丁应用到暂存区。",
            )
            "restore" -> {
                // Matches "--staged" anywhere in args, including after a "--" path separator.
                if ("--staged" in args) {
                    t("Restore index entries from HEAD.", "用 HEAD 恢复暂存区条目。")
                } else {
                    t("Restore working files from the index.", "从暂存区恢复工作区文件。")
                }
            }
            "add" -> t("Stage the selected paths.", "暂存所选路径。")
            "commit" -> t(
                "Create or amend a commit from the index.",
                "从暂存区创建或修改提交。",
            )
            "tag" -> t(
                "Create a tag at the selected commit.",
                "在所选提交上创建标签。",
            )
            "push" -> t(
                "Send objects and update remote references.",
                "发送对象并更新远程引用。",
            )
            "fetch" -> t(
                "Download objects and update the requested remote-tracking references.",
                "下载对象并更新所选远程跟踪引用。",
            )
            "merge" -> t("Integrate another history, or abort the active merge.", "集成另一段历史，或中止当前合并。")
            "branch" -> t(
                "Create, rename or delete a branch reference.",
                "创建、重命名或删除分支引用。",
            )
            "config" -> t(
                "Save the explicitly selected repository setting.",
                "保存明确选择的仓库设置。",
            )
            "clone" -> t(
                "Copy a repository into a new directory.",
                "将仓库克隆到新目录。",
            )
            else -> t(
                "Git command requested by this operation.",
                "本次操作请求执行的 Git 命令。",
            )
        }
        // Only commands fed through stdin get this extra sentence; otherwise scope is empty.
        val scope = if (input) {
            t(
                "The selected patch is supplied on stdin; copying this line alone does not supply the patch.",
                "选中补丁通过标准输入传入；仅复制此行不包含补丁。",
            )
        } else {
            ""
        }
        // Filtering out the empty scope avoids a trailing space after the action text.
        lessons.add(GitLesson(formatGitCommand(args), listOf(action, scope).filter { it.isNotEmpty() }.joinToString(" ")))
    }
}

fun formatGitCommand(args: List<String>): String {
    fun redact(value: String): String {
        val authority = Regex("""(?i)(https?://)[^/\s@]+@""").replace(value, "$1<redacted>@")
        val redactedQuery = Regex("""(?i)(https?://[^\s?#]+)[?#][^\s]*""").replace(authority, "$1?<redacted>")
        // If any listed key is followed by "=", everything after the first "=" is masked, e.g.
        // "http.extraheader=Authorization: Basic x" becomes "http.extraheader=<redacted>".
        val changed = Regex("""(?i)(extraheader|authorization|password|token|secret)=""")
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
