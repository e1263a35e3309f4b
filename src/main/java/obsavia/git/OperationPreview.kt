/*
 * Builds a read-only preview of a merge, cherry-pick, rebase or reset, and later runs the preview
 * the user confirmed. planOperation checks the repository state with checkIntent and resolves the
 * target to a commit hash. It then counts commits with rev-list, predicts merge and cherry-pick
 * conflicts with merge-tree, and turns the results into PlanFact lines. executePlan repeats the
 * same checks inside the coordinator, because the repository can change between preview and
 * confirmation. It then optionally switches branch and runs the command, with the plan's intent
 * holding the resolved hash and requested keeping the name the user gave.
 */
package obsavia.git

import obsavia.ui.countOf
import obsavia.ui.t
import obsavia.ui.targetLabel

/** Verify that the repository still matches what the preview was computed against. */
private fun GitCli.checkIntent(intent: OperationIntent) {
    // An interactive plan is accepted only for a rebase that does not switch branch first;
    // otherwise the check fails.
    intent.interactive?.let {
        if (intent.kind != PreviewKind.REBASE || intent.switchBranch != null) error("Check failed.")
        checkInteractivePlan(it)
    }
    // If an expected head was recorded, the current head must still match it.
    intent.expectedHead?.let {
        if (it != headIdentity()) error(t(
            "Current branch changed. Start the operation again.",
            "当前分支已变化，请重新发起操作。",
        ))
    }
    if (currentOperation() != null) throw IllegalStateException(
        t("Finish or abort the current operation first", "请先完成或中止当前操作"),
    )
    // Only a rebase or a branch switch requires a clean status; a plain merge, cherry-pick or
    // reset skips this check.
    if ((intent.kind == PreviewKind.REBASE || intent.switchBranch != null) && status().isNotEmpty())
        throw IllegalStateException(t("Commit or stash local changes first", "请先提交或储藏本地改动"))
    if (intent.kind == PreviewKind.REBASE && intent.switchBranch == null) {
        // symbolic-ref -q exits non-zero on a detached HEAD; this is skipped when switching,
        // because the switch lands on a branch.
        val onBranch = raw(listOf("symbolic-ref", "-q", "HEAD")).exitCode == 0
        if (!onBranch) throw IllegalStateException(t("Rebase requires a local branch", "变基需要先切换到本地分支"))
    }
}

/** Predict conflicting paths with merge-tree. null = conflicts could not be predicted. */
private fun GitCli.predictConflicts(ours: String, theirs: String, base: String? = null): List<String>? {
    val base = base?.let { listOf("--merge-base=$it") }.orEmpty()
    val result = raw(listOf("merge-tree", "--write-tree", "--name-only", "--no-messages", "-z") + base + listOf(ours, theirs))
    return when {
        // With -z and --name-only, exit 0 means a clean merge and exit 1 means conflicts. The
        // output is the tree id followed by NUL-separated paths, so drop(1) removes the tree id,
        // and distinct collapses repeated paths.
        result.uncertain -> null
        result.exitCode == 0 -> emptyList()
        result.exitCode == 1 -> result.text.split('\u0000').drop(1).filter { it.isNotEmpty() }.distinct()
        else -> null
    }
}

/**
 * Maps a null result to a neutral fact, an empty result to GOOD, and conflicts to WARN. For
 * example, five conflicts list the first three paths followed by " …".
 */
private fun conflictFacts(conflicts: List<String>?) = when {
    conflicts == null -> listOf(PlanFact(t(
        "Conflicts could not be predicted",
        "无法预判是否冲突",
    )))
    conflicts.isEmpty() -> listOf(PlanFact(t(
        "No conflicts expected",
        "预计没有冲突",
    ), FactTone.GOOD))
    else -> listOf(
        PlanFact(t(
            "Expected conflicts: " + countOf(conflicts.size, "file") + " · ",
            "预计冲突：" + conflicts.size + " 个文件 · ",
        ) + conflicts.take(3).joinToString() + (if (conflicts.size > 3) " …" else ""), FactTone.WARN),
        PlanFact(t(
            "The operation stops at conflicts; resolve them under “Resolve conflicts” or abort.",
            "冲突时会停下，到「解决冲突」里处理或放弃",
        )),
    )
}

/** Build the preview the user confirms. Read-only. */
fun GitCli.planOperation(requested: OperationIntent): OperationPlan {
    checkIntent(requested)
    // ^{commit} peels tags to a commit, and --end-of-options stops a target that starts with "-"
    // from being read as an option.
    val target = read("rev-parse", "--verify", "--end-of-options", "${requested.target}^{commit}").trim()
    val intent = requested.copy(target = target)
    // rev-list --parents prints the commit and then its parents, so the word count minus one is
    // the parent count. For example, "c p1 p2" gives 2, and a root commit gives 0.
    val parentCount = read("rev-list", "--parents", "-n", "1", target).trim().split(' ').size - 1
    // A mainline is required, and must lie in 1..parentCount, only when the target is a merge
    // commit.
    if (parentCount > 1 && (intent.mainline !in 1..parentCount)) throw IllegalArgumentException(
        t("Choose a valid mainline parent", "请选择有效的主父提交"),
    )
    // ours is the tip of the branch that will be switched to, or HEAD when no switch is requested.
    val ours = read("rev-parse", "--verify", "--end-of-options", "${intent.switchBranch?.let { "refs/heads/$it" } ?: "HEAD"}^{commit}").trim()

    fun count(range: String) = read("rev-list", "--count", range).trim().toInt()

    fun plan(facts: List<PlanFact>, commits: Int, conflicts: List<String>? = null, discarded: List<String> = emptyList()) =
        OperationPlan(
            intent, requested.target, parentCount,
            facts, commits, conflicts, discarded,
        )

    return when (intent.kind) {
        PreviewKind.MERGE -> {
            // incoming is the number of commits reachable from the target but not from ours; 0
            // means there is nothing to merge.
            val incoming = count("$ours..$target")
            // Exit 0 means ours is an ancestor of the target, so a fast-forward is possible.
            val fastForward = raw(listOf("merge-base", "--is-ancestor", ours, target)).exitCode == 0
            when {
                incoming == 0 -> plan(listOf(PlanFact(t(
                    "Already up to date; nothing to merge",
                    "已是最新，没有需要合并的提交",
                ))), 0, emptyList())
                // With merge.ff set to false, a merge commit is created even when a fast-forward
                // is possible.
                fastForward -> plan(listOf(
                    PlanFact(if (config("merge.ff") == "false") t(
                        "Brings in ${countOf(incoming, "commit")} and creates a merge commit",
                        "带入 $incoming 个提交，会生成一个合并提交",
                    ) else t(
                        "Brings in ${countOf(incoming, "commit")}; fast-forward, no merge commit",
                        "带入 $incoming 个提交，可以快进，不会生成合并提交",
                    )),
                    PlanFact(t("No conflicts expected", "预计没有冲突"), FactTone.GOOD),
                ), incoming, emptyList())
                // Once histories have diverged, a fast-forward-only pull is reported as refused,
                // and no conflict prediction runs.
                intent.ffOnly -> plan(listOf(PlanFact(t(
                    "Histories have diverged; a fast-forward-only pull will be refused",
                    "历史已分叉，「仅快进」会被拒绝",
                ), FactTone.DANGER)), incoming)
                else -> {
                    val conflicts = predictConflicts(ours, target)
                    plan(
                        listOf(PlanFact(t(
                            "Brings in ${countOf(incoming, "commit")} and creates a merge commit",
                            "带入 $incoming 个提交，会生成一个合并提交",
                        ))) + conflictFacts(conflicts),
                        incoming, conflicts = conflicts,
                    )
                }
            }
        }

        PreviewKind.CHERRY_PICK -> {
            // The cherry-picked change is measured against the chosen mainline parent for a merge,
            // or against the first parent otherwise.
            val parentIndex = if (parentCount > 1) intent.mainline else 1
            val parent = raw(listOf("rev-parse", "--verify", "-q", "$target^$parentIndex"))
            // A root commit has no parent, so base stays null and the facts say conflicts could
            // not be predicted.
            val base = parent.text.trim().takeIf { parent.exitCode == 0 }
            val conflicts = base?.let { predictConflicts(ours, target, base) }
            plan(conflictFacts(conflicts), commits = 1, conflicts = conflicts)
        }

        PreviewKind.REBASE -> {
            val interactive = intent.interactive
            // Without an interactive plan, the replayed count is the commits on ours that are not
            // in the target.
            val replayed = interactive?.commits?.size ?: count("$target..$ours")
            plan(listOf(
                PlanFact(t(
                    "Replays ${countOf(replayed, "commit")}; their hashes will change",
                    "重放 $replayed 个提交，它们的哈希会改变",
                )),
                PlanFact(t(
                    "Conflicts are not predicted; the rebase pauses on a conflict and can be continued, skipped or aborted",
                    "不预判冲突；遇到冲突会暂停，可以继续、跳过或放弃",
                )),
            ), commits = replayed)
        }

        PreviewKind.RESET -> {
            val leaving = count("$target..$ours")
            // Untracked files are left out because a reset does not touch them.
            val tracked = status().filterNot { it.untracked }
            // Only a HARD reset discards tracked changes; SOFT and MIXED keep the working tree.
            val discarded = if (intent.mode == ResetMode.HARD) tracked.map { it.path } else emptyList()
            val branchFact = PlanFact(if (leaving > 0) t(
                "${countOf(leaving, "commit")} will leave the branch and can then only be recovered from the reflog",
                "$leaving 个提交会离开当前分支，之后只能从 reflog 找回",
            ) else t("No commits leave the branch", "没有提交离开当前分支"))
            val stagedFact = if (intent.mode == ResetMode.MIXED && tracked.any { it.hasStaged })
                PlanFact(t("Staged changes become unstaged", "已暂存的改动会变回未暂存")) else null
            val discardFact = if (discarded.isNotEmpty()) PlanFact(t(
                "Uncommitted changes to ${countOf(discarded.size, "file")} will be discarded and cannot be recovered",
                "工作区有 ${discarded.size} 个文件的未提交改动会被丢弃，无法恢复",
            ), FactTone.DANGER) else null
            // listOfNotNull drops the staged and discard facts when they do not apply.
            plan(listOfNotNull(branchFact, stagedFact, discardFact), commits = leaving, discarded = discarded)
        }
    }
}

/** Run a confirmed plan through the coordinator. */
fun GitCli.executePlan(plan: OperationPlan): GitResult {
    // The checks run again inside the coordinator, because the repository may have changed since
    // the preview.
    return coordinator.execute(plan.intent.request()) {
        val intent = plan.intent
        checkIntent(intent)

        // True when the name still resolves to the commit the user confirmed.
        fun stillConfirmed(name: String) =
            raw(listOf("rev-parse", "--verify", "-q", "--end-of-options", "$name^{commit}")).text.trim() == intent.target

        // A merge by name keeps the name for the merge message, as long as it still points at the previewed commit.
        val named = intent.kind == PreviewKind.MERGE && plan.requested != intent.target
        // named is true when the user gave a name rather than the hash. If that name now resolves
        // elsewhere, the run stops instead of merging a different commit.
        if (named && !stillConfirmed(plan.requested))
            throw IllegalStateException(t(
                "The target moved after you confirmed. Start the operation again.",
                "确认之后目标已变化，请重新发起操作。",
            ))
        // The label form of the name is used only when it also resolves to the confirmed hash;
        // otherwise the requested name is used.
        val mergeTarget = targetLabel(plan.requested)
            .takeIf { named && stillConfirmed(it) } ?: plan.requested

        // HEAD is read before any switch so that the starting branch can be recorded afterwards.
        val origin = ownDirectory.resolve("HEAD").readText().trim()
        val switched = intent.switchBranch?.let { raw(listOf("switch", it), teach = true).result() }
        // A failed switch is returned as is, and the operation itself is not attempted.
        if (switched != null && !switched.ok) return@execute switched

        val interactive = intent.interactive
        val result = if (interactive != null) {
            runInteractiveCommands(interactive, true)
        } else {
            raw(intent.command(
                plan.parentCount,
                if (named) mergeTarget else intent.target,
            ), teach = true)
        }
        // The origin is remembered only after a switch actually happened.
        if (switched != null) rememberSwitchOrigin(origin)
        // A rebase result goes through rebaseResult, while the other kinds are converted directly.
        if (intent.kind == PreviewKind.REBASE) rebaseResult(result) else result.result()
    }
}
