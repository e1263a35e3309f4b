/*
 * Turns a git-style argument list into an OperationRequest by classifying its subcommand as an
 * OperationKind, keeping the arguments and network flag.
 */
package obsavia.git

data class OperationRequest(
    val kind: OperationKind,
    val arguments: List<String> = emptyList(),
    val network: Boolean = false,
) {
    companion object {
        /**
         * Aliases share a kind, so switch and checkout both give BRANCH, and a missing or unknown
         * subcommand gives OTHER.
         */
        fun command(args: List<String>, network: Boolean = false): OperationRequest {
            // Skip leading "-c <key=value>" option pairs to reach the subcommand.
            var i = 0
            // Each -c takes two slots, so for [-c, a=b, push] i moves from 0 to 2 and selects
            // push; a lone trailing -c runs past the end and gives OTHER.
            while (args.getOrNull(i) == "-c") i += 2
            val kind = when (args.getOrNull(i)) {
                "clone" -> OperationKind.CLONE
                "fetch" -> OperationKind.FETCH
                "pull" -> OperationKind.PULL
                "push" -> OperationKind.PUSH
                "commit" -> OperationKind.COMMIT
                "merge" -> OperationKind.MERGE
                "rebase" -> OperationKind.REBASE
                "cherry-pick" -> OperationKind.CHERRY_PICK
                "revert" -> OperationKind.REVERT
                "branch", "switch", "checkout" -> OperationKind.BRANCH
                "tag" -> OperationKind.TAG
                "reset" -> OperationKind.RESET
                "stash" -> OperationKind.STASH
                "add", "rm", "apply", "restore" -> OperationKind.INDEX
                "clean" -> OperationKind.FILE
                else -> OperationKind.OTHER
            }
            // The stored list still includes any -c pairs.
            return OperationRequest(kind, args, network)
        }
    }
}
