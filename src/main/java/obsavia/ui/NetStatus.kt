package obsavia.ui

import obsavia.git.GitLesson

/**
 * Each construction takes a fresh id from statusIds; copy() keeps the old id unless one is passed.
 */
data class NetStatus(
    val title: String,
    val detail: String,
    val state: NetState,
    val next: NetOp? = null,
    val nextLabel: String = "",
    val output: String = "",
    val id: Long = statusIds.incrementAndGet(),
    val lessons: List<GitLesson> = emptyList(),
    /** Second action offered alongside `next`. */
    val alternative: NetOp? = null,
    val alternativeLabel: String = "",
    /** True while an in-app cancel is possible. */
    val cancellable: Boolean = false,
)
