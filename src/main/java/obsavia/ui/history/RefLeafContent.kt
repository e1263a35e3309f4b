/*
 * Renders one ref as a leaf row. It works out the ref's focus state, colour index and optional
 * sync detail, then passes RefLeafRow remembered action objects for select, open and menu.
 */
package obsavia.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import obsavia.git.GitRepo
import obsavia.git.RefKind
import obsavia.git.RefTarget
import obsavia.logic.BranchColors
import obsavia.logic.RefRow

internal class RefLeafContent(
    private val row: RefRow,
    private val ref: RefTarget,
    private val branchColors: BranchColors,
    private val sync: Map<String, GitRepo.BranchSync>,
    private val onHover: (RefTarget?) -> Unit,
    private val focusedRef: MutableState<Pair<RefKind, String>?>,
    private val onSelect: (RefTarget) -> Unit,
    private val onBranchOpen: (RefTarget) -> Unit,
    private val onBranchMenu: (RefTarget) -> Unit,
    private val nowSeconds: Long,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        // Compares the shared focused identity with this ref's identity, so focus follows the
        // shared state rather than anything held by this instance.
        val isFocused = ref.label.identity == focusedRef.value
        val branchIndex = branchColors.index(ref.label)
        // Sync details are only shown for local branches
        val detail =
            if (ref.label.kind == RefKind.BRANCH) {
                // A branch missing from the sync map gets a null detail, the same as refs that are
                // not branches.
                sync[ref.label.name]?.let { branchDetail(it, nowSeconds) }
            } else {
                null
            }
        // Remembered with the ref, handler and state as keys, so the action instance stays stable
        // across recompositions until one of them changes.
        val onFocus =
            remember(focusedRef, ref, onSelect) {
                RefFocusSelectAction(ref, focus, onSelect, focusedRef)
            }
        val onBranchOpenAction =
            remember(ref, onBranchOpen) {
                RefBranchOpenAction(ref, onBranchOpen)
            }
        val onBranchMenuAction =
            remember(ref, onBranchMenu) {
                RefBranchMenuAction(ref, onBranchMenu)
            }
        RefLeafRow(
            row,
            ref,
            isFocused,
            branchIndex,
            detail,
            onHover,
            onFocus,
            onBranchOpenAction,
            onBranchMenuAction,
        )
    }
}
