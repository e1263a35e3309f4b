/*
 * Turns working-tree files into change-list rows, either flat or as a folder tree, and works out a
 * checkbox state for a group of paths. flattenChanges first nests files into folders by their path
 * segments, then walks that structure depth-first, putting each folder row before its contents and
 * leaving out the contents of folders whose full path is in collapsed.
 */
package obsavia.logic

import obsavia.git.WorkingFile

/**
 * Counts how many of paths are checked; an empty collection gives NONE, because the 0 case is
 * matched before size.
 */
fun checkState(paths: Collection<String>, checked: Set<String>): CheckState {
    val n = paths.count { it in checked }
    return when (n) {
        0 -> CheckState.NONE
        paths.size -> CheckState.ALL
        else -> CheckState.SOME
    }
}

/**
 * A folder tree, with single-child folder chains joined as "a/b/c".
 */
fun flattenChanges(files: List<WorkingFile>, tree: Boolean, collapsed: Set<String> = emptySet()): List<ChangeRow> {
    // Flat mode puts every file at depth 0, in input order.
    if (!tree) return files.map { ChangeRow.File(it, 0) }

    val root = Dir("")
    for (f in files) {
        var d = root
        // dropLast(1) keeps only the folder segments, so a top-level file stays in root.
        for (part in f.path.split('/').dropLast(1))
            d = d.dirs.getOrPut(part) { Dir(part) }
        d.files += f
    }

    val rows = mutableListOf<ChangeRow>()

    fun walk(dir: Dir, path: String, depth: Int) {
        for (child in dir.dirs.values) {
            // Join the chain down while there is only ever one more folder.
            var d = child
            var label = child.name
            var full = path + child.name + "/"
            // For example, a lone "a/b/c/x.txt" gives one row labelled "a/b/c/" with path
            // "a/b/c/".
            while (d.files.isEmpty() && d.dirs.size == 1) {
                val only = d.dirs. values.single ()
                label = "$label/${only.name}"
                full = full + only.name + "/"
                d = only
            }

            // Collapse keys are full folder paths ending in "/", the same form as Folder.path.
            val isCollapsed = full in collapsed
            rows += ChangeRow.Folder(full, label + "/", depth, d.allPaths(), isCollapsed)
            if (!isCollapsed) walk(d, full, depth + 1)
            }
            // At each level, files come after the subfolders and are ordered by file name,
            // ignoring case.
            for(f in dir. files. sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, { it.path. substringAfterLast('/')}))) {
                rows +=ChangeRow.File(f, depth)
             }
        }
    walk(root, "", 0)
    return rows
}

/**
 * Every folder path in the tree view, e.g. for "expand all".
 */
fun allFolderPaths(files: List<WorkingFile>): Set<String> =
    flattenChanges(files, tree = true).filterIsInstance<ChangeRow.Folder>().map { it.path }.toSet()
