package obsavia.ui

import obsavia.git.CompareRequest
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.OperationIntent

// Git operations exposed to the UI.
class GitActions(
    val ask: (DialogSpec) -> Unit,
    val run: (message: String, gitActionKey: String?, op: GitCli.() -> GitResult) -> Unit,
    val copy: (String) -> Unit,
    // Previews an operation intent
    val preview: (OperationIntent) -> Unit = {},
    // Opens the interactive-rebase editor
    val editRebase: (String) -> Unit = {},
    // Opens the comparison of two refs
    val compare: (CompareRequest) -> Unit = {},
    // Number of pending changes
    val pendingChanges: () -> Int = { 0 },
)
