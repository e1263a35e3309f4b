package obsavia.logic

import obsavia.git.WorkingFile
import java.util.SortedMap

/** One directory node, with its subdirectories and files. */
internal class Dir(val name: String) {
    /**
     * Case-insensitive keys: names differing only in case share one entry.
     */
    val dirs: SortedMap<String, Dir> = sortedMapOf(String.CASE_INSENSITIVE_ORDER)
    val files = ArrayList<WorkingFile>()
    /** Every path in this subtree. */
    fun allPaths(): List<String> =
        files.map { it.path } + dirs.values.flatMap { it.allPaths() }
}
