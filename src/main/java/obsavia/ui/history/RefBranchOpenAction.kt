/*
 * Callback with no arguments that passes its ref to the branch-open handler only for local or
 * remote branches; other ref kinds do nothing.
 */
package obsavia.ui.history

import obsavia.git.RefKind
import obsavia.git.RefTarget

internal class RefBranchOpenAction(
    private val ref: RefTarget,
    private val onBranchOpen: (RefTarget) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        if (ref.label.kind == RefKind.BRANCH || ref.label.kind == RefKind.REMOTE) {
            onBranchOpen(ref)
        }
    }
}
