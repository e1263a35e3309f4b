/*
 * Each row kind builds its key from a path, so an entry and its directory's loading and note rows
 * get different keys.
 */
package obsavia.logic

/**
 * A flattened, renderable row of a directory tree.
 */
sealed class DirRow(val key: String, val depth: Int) {
    class Item(
        val entry: FileEntry, depth: Int,
        val expanded: Boolean?,
        val hit: IntRange? = null
    ) : DirRow(entry.path, depth)
    class Loading(dir: String, depth: Int) : DirRow("$dir/…loading", depth)
    /**
     * Two notes under one directory share a key unless given different suffixes.
     */
    class Note(dir: String, depth: Int, val text: String, suffix: String = "…note") : DirRow("$dir/$suffix", depth)
}
