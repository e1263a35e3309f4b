/*
 * Binds a modifier and a shared diff-mode state, then hands each diff's lines and sources to
 * DiffBody.
 */
package obsavia.ui.changes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import obsavia.logic.SourceDiff
import obsavia.ui.history.DiffBody
import obsavia.ui.history.DiffMode

// stash 文件 diff 的内容槽：按当前 diff 模式渲染。
internal class StashDiffContent(
    private val content: Modifier,
    private val mode: MutableState<DiffMode>,
) {
    @Composable
    operator fun invoke(diff: SourceDiff) {
        // Reading mode.value here makes mode changes recompose the diff.
        DiffBody(diff.lines, mode.value, content, sources = diff.sources)
    }
}
