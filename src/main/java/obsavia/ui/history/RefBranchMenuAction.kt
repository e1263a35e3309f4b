/*
 * Callback with no arguments that passes its ref to the branch-menu handler only when the ref is a
 * local or remote branch.
 */
package obsavia.ui.history

import obsavia.git.RefKind
import obsavia.git.RefTarget

internal class RefBranchMenuAction(
    private val ref: RefTarget,
    private val onBranchMenu: (RefTarget) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        if (ref.label.kind == RefKind.BRANCH || ref.label.kind == RefKind.REMOTE) {
            onBranchMenu(ref)
        }
    }
}
