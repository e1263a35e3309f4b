/*
 * Deletes a file or directory tree without following symbolic links, removing files as they are
 * visited and each directory after its contents. A root that does not exist is a no-op; other
 * failures propagate as exceptions and stop the walk.
 */
package obsavia.git

import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.DosFileAttributeView

// Read-only files that cannot be deleted get their DOS read-only flag cleared and are deleted again.
internal fun deleteTemporaryTree(root: Path) {
    val noFollow = arrayOf(LinkOption.NOFOLLOW_LINKS)
    if (!Files.exists(root, *noFollow)) return
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            try {
                Files.delete(file)
            } catch (error: AccessDeniedException) {
                // Only regular files are retried; directories, links and other entries rethrow the
                // original error.
                if (!attrs.isRegularFile) throw error
                val dos = Files.getFileAttributeView(file, DosFileAttributeView::class.java, *noFollow)
                    ?: throw error
                if (!dos.readAttributes().isReadOnly) throw error
                dos.setReadOnly(false)
                Files.delete(file)
            }
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            // An error while listing the directory is rethrown instead of being swallowed.
            if (exc != null) throw exc
            Files.delete(dir)
            return FileVisitResult.CONTINUE
        }
    })
}
