package obsavia.platform

import obsavia.ui.isMac
import java.awt.Desktop
import java.io.File

/**
 * Reveals an item in the platform file manager, selecting it where the platform
 * allows.
 */
fun revealInFileManager(file: File) {
    val desktop = Desktop.getDesktop()
    // macOS: `open -R` reveals the item in Finder.
    if (isMac()) runSystem("open", "-R", file.path)
    // Where BROWSE_FILE_DIR is supported, let the desktop select the item.
    else if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) desktop.browseFileDirectory(file)
    // Otherwise open the directory that holds the item.
    else desktop.open(if (file.isDirectory) file else file.parentFile)
}

/**
 * Runs [command] with its error stream merged into its output, and throws
 * with that output (or a generic message when there is none) if it exits
 * with a non-zero code.
 */
fun runSystem(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // readText returns only once the process closes its output, so this blocks until it finishes
    // writing.
    val output = process.inputStream.reader().readText()
    // Output is read to the end before waiting, so a full pipe cannot stall the process.
    if (process.waitFor() != 0) {
        // With no output, a failing "open" reports "open failed".
        val reason = output.trim().ifEmpty { "${command.first()} failed" }
        // error throws IllegalStateException to the caller.
        error(reason)
    }
}
