/*
 * Watches root directories through the default WatchService and calls onChange at most once per
 * signalled key. Construction registers every root, closing the service if a registration throws,
 * then starts a daemon thread for the event loop. Each root first gets one recursive FILE_TREE
 * key; once that is unsupported, every relevant directory is registered separately, including ones
 * created later. The dirs map is shared with the loop thread.
 */
package obsavia.platform

import com.sun.nio.file.ExtendedWatchEventModifier
import com.sun.nio.file.SensitivityWatchEventModifier
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.attribute.BasicFileAttributes

/** Watcher built on Java's watch service; registers each directory itself when recursive watching isn't supported. */
class JdkWatcher(
    roots: List<File>,
    private val filter: ChangeFilter,
    private val onChange: () -> Unit,
    highSensitivity: Boolean = false,
) : AutoCloseable {
    private val service = FileSystems.getDefault().newWatchService()
    private val dirs = HashMap<WatchKey, Path>()
    private val sensitivity = if (highSensitivity) arrayOf<WatchEvent.Modifier>(SensitivityWatchEventModifier.HIGH) else emptyArray<WatchEvent.Modifier>()
    /**
     * Turns false for good at the first UnsupportedOperationException, so later roots go straight
     * to per-directory registration.
     */
    private var fileTree = true
    /**
     * Counts per-directory registrations across all roots and later creations; the 50,001st throws
     * an IOException.
     */
    private var registered = 0
    private val thread = Thread(this::run, "preflight-worktree-watcher").apply { isDaemon = true }

    init {
        try {
            roots.forEach { register(it.toPath()) }
        } catch (exception: Throwable) {
            service.close()
            throw exception
        }
        thread.start()
    }

    private fun register(root: Path) {
        if (fileTree) try {
            val key = root.register(service, KINDS, ExtendedWatchEventModifier.FILE_TREE, *sensitivity)
            dirs[key] = root
            return
        } catch (_: UnsupportedOperationException) {
            fileTree = false
        }
        registerTree(root)
    }

    private fun registerTree(root: Path) {
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Rejected directories are skipped with everything beneath them, which also keeps
                // them out of the count.
                if (!filter.isRelevant(dir.toString())) return FileVisitResult.SKIP_SUBTREE
                if (++registered > MAX_DIRECTORIES) throw IOException("Too many directories to watch")
                dirs[dir.register(service, KINDS, *sensitivity)] = dir
                return FileVisitResult.CONTINUE
            }
            // Unreadable entries are passed over instead of aborting the walk.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
    }

    private fun run() {
        while (true) {
            val key = try {
                service.take()
            } catch (_: ClosedWatchServiceException) {
                return
            } catch (_: InterruptedException) {
                return
            }
            // A key without a known directory makes its events relevant, since names can't be
            // resolved against it.
            val dir = synchronized(dirs) { dirs[key] }
            var relevant = false
            key.pollEvents().forEach { event ->
                if (event.kind() == StandardWatchEventKinds.OVERFLOW || dir == null) {
                    relevant = true
                    return@forEach
                }
                val path = dir.resolve(event.context() as Path)
                if (filter.isRelevant(path.toString())) relevant = true
                if (!fileTree && event.kind() == StandardWatchEventKinds.ENTRY_CREATE &&
                    Files.isDirectory(path)) runCatching { synchronized(dirs) { registerTree(path) } }
            }
            // A false reset means the key is no longer valid, so its entry is dropped.
            if (!key.reset()) synchronized(dirs) { dirs.remove(key) }
            if (relevant) onChange()
        }
    }

    override fun close() {
        // Closing the service makes a blocked take throw ClosedWatchServiceException, ending the
        // loop; the interrupt ends it through InterruptedException.
        service.close()
        thread.interrupt()
    }

    private companion object {
        const val MAX_DIRECTORIES = 50_000
        val KINDS = arrayOf(
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY,
        )
    }
}
