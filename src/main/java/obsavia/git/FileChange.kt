package obsavia.git

import obsavia.logic.ModeChange
import org.eclipse.jgit.diff.DiffEntry

/** One changed path between two commits, with line counts and source mode. */
data class FileChange(
    val type: DiffEntry.ChangeType,
    val oldPath: String,
    val newPath: String,
    val additions: Int,
    val deletions: Int,
    /** The raw diff entry; source of the file modes. */
    internal val entry: DiffEntry,
) {
    /** Mode change for this file, or null when modes are unchanged or the entry
     *  is a pure add/delete. */
    val modeChange: ModeChange? get() {
        // An add or delete has a missing side, whose mode would always differ, so no change is
        // reported.
        if (type == DiffEntry.ChangeType.ADD || type == DiffEntry.ChangeType.DELETE) return null
        // Octal form, e.g. making a file executable gives "100644" to "100755".
        val old = Integer.toOctalString(entry.oldMode.bits)
        val new = Integer.toOctalString(entry.newMode.bits)
        return if (old != new) ModeChange(old, new) else null
    }

    /** Single path — for renames/copies this is the destination, for
     *  deletions the old path. */
    val path: String get() = if (type == DiffEntry.ChangeType.DELETE) oldPath else newPath

    /** Display path: a deletion shows its old name, and a rename/copy
     *  renders the whole "old → new" pair. */
    val displayPath: String get() = when (type) {
        DiffEntry.ChangeType.DELETE -> oldPath
        // A rename or copy shows both names so the source stays visible.
        DiffEntry.ChangeType.RENAME, DiffEntry.ChangeType.COPY -> "$oldPath → $newPath"
        else -> newPath
    }
}
