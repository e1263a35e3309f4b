package obsavia.platform

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.W32APIOptions
import java.io.File

/**
 * Native Windows folder picker via COM `IFileOpenDialog`.
 *
 * The dialog's methods are invoked through raw vtable indices
 * (IFileDialog adds its methods past IModalWindow and IUnknown).
 *
 * Vtable indices we use:
 *   0x03 Show(HWND)
 *   0x09 SetOptions(FILEOPENDIALOGOPTIONS)
 *   0x0a GetOptions(FILEOPENDIALOGOPTIONS *)
 *   0x0c SetFolder(IShellItem *)        - seeds the dialog's current location
 *   0x11 SetTitle(LPCWSTR)
 *   0x14 GetResult(IShellItem **)
 */

// CLSID_FileOpenDialog
private val fileOpenDialogClass = Guid.GUID("{DC1C5A9C-E88A-4DDE-A5A1-60F82A20AEF7}")

// IID_IFileOpenDialog
private val fileOpenDialogInterface = Guid.GUID("{D57C7288-D4AD-4768-BE02-9D969532D960}")

// IID_IShellItem
private val shellItemInterface = Guid.GUID("{43826D1E-E718-42EE-BC55-A1E261C37BFE}")

// FILEOPENDIALOGOPTIONS bits composed together for our dialog:
//   FOS_PICKFOLDERS (0x20): the user can only select folders.
//   FOS_FORCEFILESYSTEM (0x40): reject non-filesystem selections.
private const val FOS_PICKFOLDERS = 0x20
private const val FOS_FORCEFILESYSTEM = 0x40

// SIGDN_FILESYSPATH (0x80058000): the filesystem path representation.
private const val SIGDN_FILESYSPATH = 0x80058000.toInt()

// HRESULT for user-cancel.
private const val CANCELLED = 0x800704C7.toInt()

fun chooseWindowsDirectory(owner: Pointer, title: String, startDir: File?): File? {
    val ole = Ole32.INSTANCE
    // This sits outside the try, so a failed initialisation throws without a matching
    // CoUninitialize; a successful one is always balanced by the finally.
    COMUtils.checkRC(ole.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED))
    try {
        val dialogRef = PointerByReference()
        COMUtils.checkRC(
            ole.CoCreateInstance(
                fileOpenDialogClass, null, WTypes.CLSCTX_INPROC_SERVER, fileOpenDialogInterface, dialogRef,
            )
        )
        val dialog = ShellObject(dialogRef.value)
        dialog.use {
            val currentOptions = IntByReference()
            // Reads the current options so the folder bits are added to the dialog's defaults
            // rather than replacing them.
            COMUtils.checkRC(dialog.call(0x0A, currentOptions))
            COMUtils.checkRC(dialog.call(0x09, currentOptions.value or FOS_PICKFOLDERS or FOS_FORCEFILESYSTEM))

            COMUtils.checkRC(dialog.call(0x11, WString(title)))

            if (startDir != null && startDir.isDirectory) {
                // Wrap the existing folder as an IShellItem so SetFolder
                // can use it; SHCreateItemFromParsingName writes the
                // requested interface out via the final pointer argument.
                val shell = NativeLibrary.getInstance("shell32", W32APIOptions.UNICODE_OPTIONS)
                val shCreateItemFromParsingName = shell.getFunction("SHCreateItemFromParsingName")
                // dialogRef is reused as the out parameter; its earlier pointer is already held by
                // dialog. On failure the dialog simply opens at its default location.
                val hr = shCreateItemFromParsingName.invokeInt(
                    arrayOf(WString(startDir.absolutePath), null, shellItemInterface, dialogRef)
                )
                if (hr >= 0) {
                    val ref = ShellObject(dialogRef.value)
                    ref.use {
                        COMUtils.checkRC(dialog.call(0x0C, ref.pointer))
                    }
                }
            }

            // Show blocks until the dialog closes. A cancel returns null rather than throwing, and
            // the return still runs both cleanups.
            val hr = dialog.call(0x03, owner)
            if (hr.toInt() == CANCELLED) return null
            COMUtils.checkRC(hr)

            COMUtils.checkRC(dialog.call(0x14, dialogRef))
            val item = ShellObject(dialogRef.value)
            item.use {
                // IShellItem index 0x05 is GetDisplayName; it writes a newly allocated wide string
                // into dialogRef.
                COMUtils.checkRC(item.call(0x05, SIGDN_FILESYSPATH, dialogRef))
                val path = dialogRef.value
                try {
                    return File(path.getWideString(0))
                } finally {
                    // The callee allocated the string with the COM task allocator, so it is freed
                    // here after being copied into the File.
                    ole.CoTaskMemFree(path)
                }
            }
        }
    } finally {
        ole.CoUninitialize()
    }
}
