package obsavia.platform

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import obsavia.ui.isMac
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks a single directory through a dialog owned by [owner], starting in
 * [startDir] when that is an existing directory. Returns null when cancelled.
 */
suspend fun chooseDirectory(owner: Frame, title: String, startDir: File? = null): File? =
    // Windows: the native folder picker, run off the calling thread.
    if (Platform.isWindows()) {
        // The window handle is taken on the calling thread. Only the blocking picker moves to an
        // IO thread.
        val hwnd = Native.getWindowPointer(owner)
        withContext(Dispatchers.IO) { chooseWindowsDirectory(hwnd, title, startDir) }
    } else if (isMac()) {
        // macOS: FileDialog, with the toggle that makes it pick directories.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        val dialog = FileDialog(owner, title, FileDialog.LOAD)
        try {
            if (startDir != null && startDir.isDirectory) dialog.directory = startDir.path
            dialog.isVisible = true
            // A null file means the dialog was cancelled.
            val name = dialog.file ?: return null
            File(dialog.directory, name)
        } finally {
            dialog.dispose()
            // Cleared in finally, so later FileDialogs pick files again even if showing this one
            // throws.
            System.clearProperty("apple.awt.fileDialogForDirectories")
        }
    } else {
        // Elsewhere: the Swing chooser, restricted to directories.
        val start = startDir?.takeIf { it.isDirectory }
        val chooser = JFileChooser(start).apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = title
        }
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
