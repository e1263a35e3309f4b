/*
 * Bundles a bottom inset and a scrollbar-visibility flag as one value-compared data class.
 */
package obsavia.ui.history

import androidx.compose.ui.unit.Dp

data class CommitHistoryInsets(
    val bottom: Dp,
    val scrollbarVisible: Boolean,
)
