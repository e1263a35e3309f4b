/*
 * Watches root directories through a native FSEvents stream reached via JNA and calls onChange
 * when an event batch needs attention. Construction builds CoreFoundation strings and an array for
 * the roots, a dispatch queue and the stream, then attaches the stream to the queue and starts it;
 * close stops it and frees those native objects.
 */
package obsavia.platform

import com.sun.jna.Callback
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.io.File
import java.io.IOException

/** Native macOS watcher backed by an FSEvents stream. */
internal class FsEventsWatcher(
    roots: List<File>,
    private val filter: ChangeFilter,
    private val onChange: () -> Unit,
) : AutoCloseable {
    private val process = NativeLibrary.getProcess()
    private val cf = NativeLibrary.getInstance("CoreFoundation")
    private val cs = NativeLibrary.getInstance("CoreServices")
    /**
     * Kept in a field so the JNA callback stays reachable while the native stream may call it;
     * runCatching keeps exceptions from escaping into native code.
     */
    private val callback = object : StreamCallback {
        override fun invoke(stream: Pointer?, info: Pointer?, count: Long, paths: Pointer?, flags: Pointer?, ids: Pointer?) {
            runCatching {
                val values = flags?.getIntArray(0, count.toInt()) ?: IntArray(0)
                // A batch fires onChange once if any flag word has a bit from RESCAN_FLAGS,
                // without reading paths; otherwise only if a reported path passes the filter.
                val mustRescan = values.any { it and RESCAN_FLAGS != 0 }
                if (mustRescan || paths?.getStringArray(0, count.toInt(), "UTF-8")
                        ?.any(filter::isRelevant) == true
                ) onChange()
            }
        }
    }
    private val strings = roots.map {
        cf.getFunction("CFStringCreateWithCString")
            .invokePointer(arrayOf<Any?>(null, it.path, UTF8))
    }
    private val array = cf.getFunction("CFArrayCreate").invokePointer(
        arrayOf(null, strings.toTypedArray(), strings.size.toLong(), cf.getGlobalVariableAddress("kCFTypeArrayCallBacks")),
    )
    private val queue = process.getFunction("dispatch_queue_create")
        .invokePointer(arrayOf("preflight.worktree-watcher", null))
    private val stream = cs.getFunction("FSEventStreamCreate").invokePointer(arrayOf(
        null, callback, null, array, SINCE_NOW, LATENCY_SECONDS,
        FLAG_WATCH_ROOT,
    )) as Pointer? ?: run { release(); throw IOException("FSEventStreamCreate failed") }
    private var closed = false

    init {
        cs.getFunction("FSEventStreamSetDispatchQueue").invokeVoid(arrayOf(stream, queue))
        // The result is read from its low byte; zero counts as failure, and close tears down
        // everything built so far.
        if (cs.getFunction("FSEventStreamStart").invokeInt(arrayOf(stream)) and 0xff == 0) {
            close()
            throw IOException("FSEventStreamStart failed")
        }
    }

    /**
     * The closed flag under synchronization makes repeated or concurrent calls release native
     * objects only once; the stream is stopped and invalidated before its release.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        cs.getFunction("FSEventStreamStop").invokeVoid(arrayOf(stream))
        cs.getFunction("FSEventStreamInvalidate").invokeVoid(arrayOf(stream))
        cs.getFunction("FSEventStreamRelease").invokeVoid(arrayOf(stream))
        release()
    }

    private fun release() {
        array?.let { cf.getFunction("CFRelease").invokeVoid(arrayOf(it)) }
        strings.filterNotNull().forEach { cf.getFunction("CFRelease").invokeVoid(arrayOf(it)) }
        queue?.let { process.getFunction("dispatch_release").invokeVoid(arrayOf(it)) }
    }

    private fun interface StreamCallback : Callback {
        fun invoke(stream: Pointer?, info: Pointer?, count: Long, paths: Pointer?, flags: Pointer?, ids: Pointer?)
    }

    private companion object {
        const val UTF8 = 0x08000100
        const val SINCE_NOW = -1L
        const val LATENCY_SECONDS = 0.3
        const val FLAG_WATCH_ROOT = 0x4
        const val RESCAN_FLAGS = 0x1 or 0x2 or 0x4 or 0x20
    }
}
