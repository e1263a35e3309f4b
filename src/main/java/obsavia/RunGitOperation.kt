package obsavia

import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.OperationKind
import obsavia.git.OperationRequest
import obsavia.git.Teaching
import obsavia.ui.Settings

/**
 * Run one user-initiated Git operation through the coordinator while
 * [RunningOperation] is marked as running for the whole call.
 *
 * Teaching mode is snapshotted from [Settings] and applied while the
 * operation runs.
 */
fun runGitOperation(
    runningOperation: RunningOperation,
    git: GitCli,
    op: (GitCli) -> GitResult,
): GitResult {
    // begin() runs before the try, so if it throws, end() is not called.
    runningOperation.begin()
    try {
        return Teaching.capture(Settings.teachingMode) {
            git.coordinator.execute(OperationRequest(OperationKind.OTHER)) {
                op(git)
            }
        }
    } finally {
        // Runs even when op, teaching capture or the coordinator throws, so the running mark never
        // outlives the call.
        runningOperation.end()
    }
}
