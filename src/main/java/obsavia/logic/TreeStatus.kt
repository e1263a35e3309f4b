package obsavia.logic

import obsavia.git.WorkingFile

/**
 * The subset of a repository's status the file tree needs, shaped for lookups:
 * exact entries by path, which directories contain changes anywhere below, and
 * the ignored rules as written.
 */
class TreeStatus(files: List<WorkingFile>) {

    /**
     * Ignored entries never reach this map, so they never count toward changeCount or appear in
     * knownChildren.
     */
    private val byPath: Map<String, WorkingFile>
    private val removed: Set<String>
    private val ignoredDirs = HashSet<String>()
    private val ignoredFiles = HashSet<String>()
    private val changedDirs = HashSet<String>()
    private val knownChildren = HashMap<String, HashMap<String, Boolean>>()

    init {
        val byPath = HashMap<String, WorkingFile>()
        val removed = HashSet<String>()
        for (file in files) {
            if (file.index == '!') {
                // A trailing slash marks an ignored directory, and it is stored without the slash;
                // any other ignored entry is an exact file path.
                if (file.path.endsWith('/')) ignoredDirs += file.path.trimEnd('/')
                else ignoredFiles += file.path
                continue
            }
            // Paths are stored without a trailing slash. When a path is reported
            // twice and either report is untracked, it is marked removed and the
            // untracked report is not kept.
            val path = file.path.trimEnd('/')
            val previous = byPath[path]
            // When the untracked report comes second it is dropped. When it came first, the later
            // tracked report replaces it.
            if (previous != null && (previous.untracked || file.untracked)) {
                removed += path
                if (file.untracked) continue
            }
            byPath[path] = file
            // Record the path against every ancestor directory, so the tree can
            // answer "does this directory contain changes?" without scanning.
            var parent = parentOf(path)
            var child = path
            while (true) {
                // The flags are ORed, so a name recorded both as a changed file and as a directory
                // holding changes ends up true.
                knownChildren.getOrPut(parent) { HashMap() }
                    .merge(child.substringAfterLast('/'), child != path) { a, b -> a || b }
                // The loop stops after recording under the empty parent, so the empty path is
                // never added to changedDirs.
                if (parent.isEmpty()) break
                changedDirs += parent
                child = parent
                parent = parentOf(parent)
            }
        }
        this.byPath = byPath
        this.removed = removed
    }

    /** Number of distinct changed paths. */
    val changeCount: Int get() = byPath.size

    /** The entry describing [path] itself, if it has one. */
    fun working(path: String): WorkingFile? = byPath[path]

    /**
     * Matches exact ignored entries only. Ancestor directories are checked by isIgnored.
     */
    fun isIgnoredRoot(path: String): Boolean = path in ignoredFiles || path in ignoredDirs

    fun isIgnored(path: String): Boolean {
        if (isIgnoredRoot(path)) return true
        var parent = parentOf(path)
        while (parent.isNotEmpty()) {
            if (parent in ignoredDirs) return true
            parent = parentOf(parent)
        }
        return false
    }

    /** True when any change lies somewhere below [dir]. */
    fun hasChanges(dir: String): Boolean = dir in changedDirs

    fun mark(path: String, isDir: Boolean): FileMark {
        if (isIgnored(path)) return FileMark.IGNORED
        // Directories show their contents, not themselves.
        if (isDir) return FileMark.CLEAN
        // Checked before the stored entry, so a path reported twice always shows REMOVED whatever
        // its kept report says.
        if (path in removed) return FileMark.REMOVED
        val file = working(path) ?: return FileMark.CLEAN
        // The worktree code wins when set. For example, index 'A' with worktree 'M' shows
        // MODIFIED, and index 'A' with worktree ' ' shows ADDED.
        return when {
            file.conflicted -> FileMark.CONFLICTED
            file.untracked -> FileMark.UNTRACKED
            else -> when ((if (file.worktree != ' ') file.worktree else file.index)) {
                'D' -> FileMark.DELETED
                'A' -> FileMark.ADDED
                'R', 'C' -> FileMark.RENAMED
                else -> FileMark.MODIFIED
            }
        }
    }

    /**
     * All the names directly inside [dir] that have a change recorded at or
     * below them, mapped to true when that child is a directory holding changes
     * and false when it is the changed file itself. Empty for a directory with
     * no recorded changes.
     */
    fun knownChildren(dir: String): Map<String, Boolean> = knownChildren[dir] ?: emptyMap()

    companion object {
        private val Empty = TreeStatus(emptyList())

        /** A status with no entries. */
        val empty: TreeStatus get() = Empty
    }
}
