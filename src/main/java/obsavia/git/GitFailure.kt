package obsavia.git

/** Coarse classification of a failed git operation. */
enum class GitFailure {
    /** A push was rejected by the remote (non-fast-forward / fetch first). */
    REJECTED,

    /** Authentication failed or a credential prompt could not be answered. */
    AUTH,

    /** A conflict stopped the operation. */
    CONFLICT,

    /** A branch delete was refused because the branch is not fully merged. */
    NOT_MERGED,

    /** The outcome of the git process is unknown. */
    UNKNOWN,

    /** The operation paused before it finished. */
    PAUSED,

    /** Any other failure. */
    OTHER,
}
