package obsavia

import obsavia.platform.revealInFileManager
import java.io.File

/** Reveals [dir] in the file manager, returning the failure instead of throwing it. */
fun revealError(dir: File): Throwable? = runCatching { revealInFileManager(dir) }.exceptionOrNull()
