package obsavia.git

/** Divergence strategy that should be used when pulling remote changes. */
enum class PullStrategy { MERGE, REBASE, FF_ONLY }
