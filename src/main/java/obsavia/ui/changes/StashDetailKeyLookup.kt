/*
 * Turns a per-item key function into an index lookup over items; an out-of-range index throws.
 */
package obsavia.ui.changes

import obsavia.git.StashFile

// 按下标取 stash 文件列表元素的 key。
class StashDetailKeyLookup(private val key: (Any) -> Any, private val items: List<StashFile>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
