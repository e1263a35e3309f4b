package obsavia.ui.tools

import obsavia.logic.FileEntry
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the entry, resolved against [root], with the system's default application.
 * Returns the failure, or null when opening succeeded.
 */
internal suspend fun CoroutineScope.systemOpenError(root: File, entry: FileEntry): Throwable? =
    runCatching { openWithSystem(File(root, entry.path)) }.exceptionOrNull()
