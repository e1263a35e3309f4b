/*
 * Categories of Git operations; the coordinator keys CLONE by work tree.
 */
package obsavia.git

enum class OperationKind {
    INDEX, COMMIT, BRANCH, TAG, MERGE, CHERRY_PICK, REVERT, RESET, STASH, FETCH, PULL, PUSH, CLONE, FILE, REBASE, OTHER
}
