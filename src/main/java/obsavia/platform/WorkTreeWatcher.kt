package obsavia.platform

import obsavia.ui.isMac
import java.io.File

/**
 * Watches the repo working trees for changes and calls [onChange].
 * Returns an [AutoCloseable] the caller must close.
 *
 * macOS uses [FsEventsWatcher]; other systems use [JdkWatcher]. Both
 * filter events through a [ChangeFilter] built from the repos' git
 * directories.
 *
 * If creating the watcher fails, `null` is returned.
 */
fun watchWorkTree(roots: List<File>, gitDirs: List<File>, onChange: () -> Unit): AutoCloseable? {
    // Canonicalise once up front so the watch roots and filter prefixes
    // are stable absolute paths.
    val watchedRoots = roots.map { it.canonicalFile }
    // Canonical paths, so the filter prefixes take the same form as the canonicalised watch roots.
    val gitDirPaths = gitDirs.map { it.canonicalPath }
    val filter = ChangeFilter(gitDirPaths)
    // Only watcher construction is wrapped; an IOException from canonicalising above propagates
    // instead of giving null.
    return runCatching {
        if (isMac()) FsEventsWatcher(watchedRoots, filter, onChange)
        else JdkWatcher(watchedRoots, filter, onChange)
    }.getOrNull()
}
