package obsavia.logic

/** One entry of the file list. */
class FileEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val mark: FileMark,
    /** Root of an ignored subtree. */
    val ignoredRoot: Boolean = false,
    val dirty: Boolean = false,
    val missing: Boolean = false,
    val size: Long = 0,
    val modified: Long = 0,
) {
    /**
     * Derived from the mark, so it always agrees with it; ignoredRoot is set separately.
     */
    val ignored: Boolean get() = mark == FileMark.IGNORED
}
