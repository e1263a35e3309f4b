package obsavia.git

/**
 * Interactive rebase operations.
 */
enum class RebaseAction {
    PICK,
    REWORD,
    SQUASH,
    /**
     * Like SQUASH, but this commit's own message is discarded.
     */
    FIXUP,
    DROP,
}
