package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import obsavia.git.OperationIntent
import obsavia.git.PreviewKind
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.ui.Palette

/** Shared state for dragging one branch label onto another; null when no drag overlay is installed. */
val LocalBranchDrag = staticCompositionLocalOf<BranchDragState?> { null }

/** Makes this branch-label chip a draggable source / drop target when an overlay is installed. */
@Composable
fun Modifier.branchDrag(ref: RefLabel): Modifier {
    val state = LocalBranchDrag.current ?: return this
    if (!state.enabled) return this
    if (ref.kind !in setOf(RefKind.BRANCH, RefKind.REMOTE)) return this
    // Identity key, stable across recompositions, naming this chip's slot in the target map.
    val key = remember { Any() }
    var rootOrigin by remember { mutableStateOf(Offset.Zero) }
    // Unregister on leaving composition so a chip that is gone can no longer catch a drop.
    DisposableEffect(state, key) { onDispose { state.targets.remove(key) } }
    return this
        .onGloballyPositioned { coords ->
            val bounds = coords.boundsInRoot()
            // Drag positions arrive local to this chip, so the root origin is kept to match the
            // root-space bounds of targets; a chip at (100, 40) touched at (5, 3) moves to (105,
            // 43).
            rootOrigin = coords.localToRoot(Offset.Zero)
            state.targets[key] = ref to bounds
        }
        .background(if (state.over == ref) Palette.accent.copy(alpha = 0.22f) else Color.Transparent)
        .pointerInput(state, ref) {
            detectDragGestures(
                onDragStart = { local ->
                    state.source = ref
                    state.move(rootOrigin + local)
                },
                onDragEnd = state::drop,
                onDragCancel = state::cancel,
                onDrag = { change, _ ->
                    change.consume()
                    state.move(rootOrigin + change.position)
                },
            )
        }
}

/** Maps a branch-on-branch drop to the operation intent it performs; throws for an unsupported
 *  pairing or gesture. */
fun branchDropIntent(source: RefLabel, target: RefLabel, kind: PreviewKind): OperationIntent {
    // Dropping a label onto itself is rejected.
    require(source != target)
    return when (kind) {
        // Merge the source branch INTO the target branch.
        PreviewKind.MERGE -> {
            // A remote branch can be merged from but never into.
            require(target.kind == RefKind.BRANCH)
            OperationIntent(PreviewKind.MERGE, target = fullRefName(source), switchBranch = target.name)
        }
        // Move the SOURCE branch onto the target (git checkout <source>; git rebase <target>).
        PreviewKind.REBASE -> {
            // A remote branch can serve as the base but is never itself rebased.
            require(source.kind == RefKind.BRANCH)
            // Fields are swapped relative to MERGE: the intent's target carries the target's full
            // ref and switchBranch names the dragged branch.
            OperationIntent(PreviewKind.REBASE, target = fullRefName(target), switchBranch = source.name)
        }
        else -> error("Unsupported branch gesture")
    }
}

/** Marks a region inside a [branchDrag] chip as a drop blocker by registering its root bounds. */
@Composable
fun Modifier.blockBranchDrop(): Modifier {
    val state = LocalBranchDrag.current ?: return this
    val key = remember { Any() }
    DisposableEffect(state, key) { onDispose { state.blockers.remove(key) } }
    return this.onGloballyPositioned { state.blockers[key] = it.boundsInRoot() }
}

private fun fullRefName(ref: RefLabel): String = when (ref.kind) {
    RefKind.BRANCH -> "refs/heads/${ref.name}"
    RefKind.REMOTE -> "refs/remotes/${ref.name}"
    else -> error("Not a branch")
}
