package obsavia.platform

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinNT

/** Minimal COM object wrapper that calls vtable slots by index. */
internal class ShellObject(address: Pointer) : Unknown(address), AutoCloseable {
    /**
     * slot is a vtable index, and the object's own pointer goes first as the COM this argument.
     */
    fun call(slot: Int, vararg args: Any): WinNT.HRESULT =
        WinNT.HRESULT(_invokeNativeInt(slot, arrayOf(pointer, *args)))

    /**
     * The reference count returned by Release is discarded.
     */
    override fun close() = Release().let { }
}
