/*
 * Turns a previewed operation into Git arguments and into the request used for locking and
 * description.
 */
package obsavia.git

data class OperationIntent(
    val kind: PreviewKind,
    val target: String,
    val mode: ResetMode = ResetMode.MIXED,
    val mainline: Int = 1,
    val switchBranch: String? = null,
    val ffOnly: Boolean = false,
    val expectedHead: String? = null,
    val interactive: InteractiveRebasePlan? = null,
) {
    /**
     * Example: MERGE with ffOnly and target main gives merge --no-edit --no-overwrite-ignore
     * --no-autostash --ff-only main.
     */
    fun command(parentCount: Int, target: String = this.target): List<String> = when (kind) {
        PreviewKind.MERGE -> listOf("merge", "--no-edit", "--no-overwrite-ignore", "--no-autostash") +
            (if (ffOnly) listOf("--ff-only") else emptyList()) + target
        // core.editor=true makes Git accept any message it would open an editor for.
        PreviewKind.REBASE -> listOf("-c", "core.editor=true", "rebase") +
            (if (interactive == null) rebaseFlags else interactiveRebaseFlags) + target
        // Merge commits need a mainline; with parentCount 2 and mainline 1 this adds -m 1.
        PreviewKind.CHERRY_PICK -> listOf("cherry-pick") +
            (if (parentCount > 1) listOf("-m", mainline.toString()) else emptyList()) + target
        PreviewKind.RESET -> listOf("reset", mode.flag, target)
    }

    fun request(): OperationRequest {
        // Example: switchBranch dev, REBASE, main gives switch dev then rebase main.
        val prefix = switchBranch?.let { listOf("switch", it, "then") }.orEmpty()
        return OperationRequest(
            OperationKind.valueOf(kind.name),
            prefix + listOf(kind.name.lowercase(), target),
        )
    }
}
