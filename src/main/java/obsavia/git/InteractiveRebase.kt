package obsavia.git

import obsavia.ui.t
import java.nio.file.Files

val interactiveRebaseFlags = listOf(
    "--interactive",
    "--merge",
    "--no-rebase-merges",
    "--force-rebase",
    "--reapply-cherry-picks",
    "--no-fork-point",
    "--no-update-refs",
    "--no-autostash",
    "--no-autosquash",
    "--keep-empty",
    "--empty=stop",
    "--reschedule-failed-exec"
)

fun GitCli.interactiveRange(baseInput: String): InteractiveRebasePlan {
    check(currentOperation() == null) { t("Finish the current operation first", "请先完成当前操作") }
    check(status().isEmpty()) { t("Commit or stash local changes first", "请先提交或储藏本地改动") }
    val branch = headIdentity()
    check(branch.startsWith("ref: refs/heads/")) { t("Choose a local branch first", "请先切换到本地分支") }
    // The ^{commit} suffix peels tags to a commit, and --end-of-options stops input that begins
    // with '-' from being read as an option.
    val base = read("rev-parse", "--verify", "--end-of-options", "$baseInput^{commit}").trim()
    val commits = GitRepo.open(workTree).use { repo ->
        val result = mutableListOf<CommitInfo>()
        // Walk first parents from HEAD back to the base, newest first.
        var id = branch.substringAfter('|')
        while (id != base) {
            check(result.size < 500) { t("Select a base within 500 commits", "请选择 500 个提交以内的基准") }
            val commit = repo.commit(id)
            // A root has no parents, so a base that is not a first-parent ancestor ends the walk
            // here with this error.
            check(commit.parents.size == 1) {
                t("This range crosses a merge or the root. Choose a later base; ordinary rebase remains available.", "这个区间跨越合并或根提交，请选择更近的基准；仍可使用普通变基。")
            }
            result.add(commit)
            id = commit.parents.single()
        }
        result.asReversed().toList()
    }
    // HEAD is read again to catch a branch that moved during the walk.
    check(branch == headIdentity()) { "Branch changed while loading the edit range" }
    return InteractiveRebasePlan(base, branch, commits, commits.map { RebaseEdit(it.id, message = it.fullMessage.trimEnd()) }).also { it.validate() }
}

fun GitCli.checkInteractivePlan(plan: InteractiveRebasePlan) {
    plan.todo()
    val current = interactiveRange(plan.base)
    check(plan.head == current.head && plan.commits.map { it.id } == current.commits.map { it.id }) {
        t("Edit plan expired. Reload the range.", "编辑计划已过期，请重新加载区间。")
    }
}

fun GitCli.runInteractiveCommands(plan: InteractiveRebasePlan, teach: Boolean = false): GitExecution {
    val todo = plan.todo()
    val directory = Files.createTempDirectory("preflight-sequence-")
    try {
        val script = directory.resolve("todo")
        val editor = directory.resolve("editor.sh")
        Files.writeString(script, todo)
        // Sequence editor that overwrites Git's todo file with the reviewed plan.
        Files.writeString(editor, "#!/bin/sh\nset -eu\ncat ${quote(script.toString())} > \"$1\"\n")
        if (teach) Teaching.note(
            "Preflight supplies the reviewed todo; message edits are encoded data in fixed amend steps. Native Git resumes this plan after conflicts or restart.",
            "Preflight 提供已预览的编辑列表；说明文字编码为固定修改步骤的数据。冲突或重启后由原生 Git 继续这个计划。",
        )
        val result = raw(
            listOf("-c", "core.editor=true", "rebase") + interactiveRebaseFlags + plan.base,
            environment = mapOf("GIT_SEQUENCE_EDITOR" to "sh ${quote(editor.toString())}"),
            teach = teach,
        )
        return readableRebaseExecution(result)
    } finally {
        if (!GitProcess.hasUnfinishedProcess()) deleteTemporaryTree(directory)
    }
}

fun readableRebaseExecution(result: GitExecution): GitExecution {
    // Matches the encoded message-amend commands so their octal payload is not shown.
    val encoded = Regex(
        Regex.escape("printf '%b' '") + "(?:\\\\0[0-7]{3})+" +
            Regex.escape(
                "' | git -c core.editor=true commit --amend --allow-empty --cleanup=verbatim -F -",
            ),
    )
    fun ByteArray.clean() = decodeToString().replace(
        encoded,
        t("[Preflight: apply reviewed commit message]", "[Preflight：应用已预览的提交说明]"),
    ).toByteArray()
    // Both streams are decoded, rewritten and encoded again.
    return result.copy(stdout = result.stdout.clean(), stderr = result.stderr.clean())
}

// Wraps text in single quotes for sh, escaping embedded single quotes.
private fun quote(text: String) = "'" + text.replace("'", "'\"'\"'") + "'"
