/*
 * Draws a section header inside a lazy list item. Its toggle, remembered per section key, adds or
 * removes that key in the shared collapsed set.
 */
package obsavia.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RefSectionItem(
    private val title: String,
    private val count: Int,
    private val expanded: Boolean,
    private val sectionKey: String,
    private val collapsed: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val onToggle =
            remember(sectionKey) {
                RefToggleAction(sectionKey, collapsed)
            }
        SectionHeader(title, count, expanded, onToggle)
    }
}
