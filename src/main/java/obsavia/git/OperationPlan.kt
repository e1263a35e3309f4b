/*
 * Read-only record of a planned operation's intent, facts, commit count, conflicts and discarded
 * entries.
 */
package obsavia.git

data class OperationPlan(
    val intent: OperationIntent,
    val requested: String,
    val parentCount: Int,
    val facts: List<PlanFact>,
    val commits: Int,
    val conflicts: List<String>?,
    val discarded: List<String> = emptyList(),
)
