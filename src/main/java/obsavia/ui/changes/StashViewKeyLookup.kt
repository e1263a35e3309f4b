/*
 * Turns a per-entry key function into an index lookup over the stash entries; an out-of-range
 * index throws.
 */
package obsavia.ui.changes

import obsavia.git.StashEntry

// 按下标取 stash 条目列表元素的 key。
class StashViewKeyLookup(private val key: (Any) -> Any, private val items: List<StashEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
