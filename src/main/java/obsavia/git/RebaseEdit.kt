package obsavia.git

/**
 * One row in the rebase rewrite plan.
 */
data class RebaseEdit(
    val id: String,
    val action: RebaseAction = RebaseAction.PICK,
    val message: String = "",
)
