package obsavia.logic

import obsavia.git.WorkingFile

/**
 * One row in the working-tree list: a file or a folder.
 */
sealed class ChangeRow(val key: String, val depth: Int) {

    /**
     * The "f:" and "d:" prefixes keep a file's key apart from a folder's key for the same path.
     */
    class File(val file: WorkingFile, depth: Int) : ChangeRow("f:" + file.path, depth)

    /**
     * [paths] holds every file path below this folder; [collapsed] tells whether
     * its contents are hidden.
     */
    class Folder(
        val path: String,
        val label: String,
        depth: Int,
        val paths: List<String>,
        val collapsed: Boolean,
    ) : ChangeRow("d:" + path, depth)
}
