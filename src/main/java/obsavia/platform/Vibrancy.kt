package obsavia.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.AwtWindow
import androidx.compose.ui.window.FrameWindowScope
import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.JvmField
import kotlinx.coroutines.delay
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants

/** Installs a native `NSVisualEffectView` behind the composed UI. macOS only. */
internal object Vibrancy {
    /** NSVisualEffectMaterial.Sidebar */
    private const val MATERIAL_SIDEBAR = 7L

    /** NSVisualEffectBlendingMode.behindWindow */
    private const val BLENDING_BEHIND_WINDOW = 0L

    /** NSVisualEffectState.active — stay vibrant even when the window is not key. */
    private const val STATE_ACTIVE = 1L

    /** NSViewWidthSizable | NSViewHeightSizable */
    private const val RESIZE_WIDTH_AND_HEIGHT = 18L

    /** NSWindowOrderingMode.below */
    private const val ORDER_BELOW = -1L

    private val process: NativeLibrary by lazy { NativeLibrary.getProcess() }
    private val msgSend: Function by lazy { process.getFunction("objc_msgSend") }

    /**
     * Inserts a vibrant effect view behind the content of [window]. Returns false if it could not
     * be installed.
     */
    suspend fun install(window: ComposeWindow): Boolean {
        val done = CompletableDeferred<Boolean>()
        if (
            !onMainThread {
                // runCatching guarantees the deferred is completed even if a native call throws.
                // Otherwise the await below would suspend forever.
                done.complete(runCatching { insertEffectView(window) }.getOrDefault(false))
            }
        ) {
            done.complete(false)
        }
        // This completes exactly once, either from the main-thread block or from the
        // dispatch-failure branch above.
        return done.await()
    }

    suspend fun isApplicationActive(): Boolean {
        val done = CompletableDeferred<Boolean>()
        if (
            !onMainThread {
                done.complete(
                    runCatching {
                            val app = send(objcClass("NSApplication"), "sharedApplication")
                            // BOOL comes back in the low byte only, so the rest of the return
                            // register is masked off before testing.
                            msgSend.invokeInt(arrayOf(app, selector("isActive"))) and 0xFF != 0
                        }
                        .getOrDefault(false)
                )
            }
        ) {
            done.complete(false)
        }
        return done.await()
    }

    /**
     * Performs the user's configured title-bar double-click action (`AppleActionOnDoubleClick`):
     * nothing for "None", minimize for "Minimize", zoom otherwise.
     */
    fun titleBarDoubleClick() {
        // Does nothing until install has found the native window.
        val window = nsWindow ?: return
        onMainThread {
            runCatching {
                val action =
                    send(objcClass("NSUserDefaults"), "standardUserDefaults")
                        ?.let { send(it, "stringForKey:", nsString("AppleActionOnDoubleClick")) }
                        ?.let { send(it, "UTF8String") }
                        ?.getString(0, "UTF-8")
                // A missing or unset preference gives null, which falls through to zoom.
                if (action != "None") {
                    if (action == "Minimize") {
                        call(window, "performMiniaturize:", null)
                    } else {
                        call(window, "zoom:", null)
                    }
                }
            }
        }
    }

    private val pendingTasks = Collections.synchronizedSet(HashSet<MainThreadTask>())

    private interface MainThreadTask : Callback {
        operator fun invoke(context: Pointer?)
    }

    /** The native window of the composed UI, once it has been found. */
    @Volatile private var nsWindow: Pointer? = null

    /**
     * Dispatches [block] onto AppKit's main queue.
     *
     * Returns false synchronously if dispatch itself fails, letting the caller complete a pending
     * result deterministically and release the block. On success [block] follows the normal
     * main-thread contract and must complete any pending result itself.
     */
    private fun onMainThread(block: () -> Unit): Boolean {
        // The trampoline is kept strongly reachable until it runs — JNA callbacks can be GC'd.
        lateinit var task: MainThreadTask
        // The object refers to itself through task so it can drop its own entry from pendingTasks.
        // The finally clause releases it even when block throws.
        task =
            object : MainThreadTask {
                override operator fun invoke(context: Pointer?) {
                    try {
                        block()
                    } finally {
                        pendingTasks.remove(task)
                    }
                }
            }
        // Registered before dispatch so the callback stays strongly reachable until the main queue
        // invokes it. Otherwise JNA could collect it while native code still holds the pointer.
        pendingTasks.add(task)
        val dispatched = runCatching {
            // The main queue is the exported _dispatch_main_q object itself, so its address is
            // passed directly as the queue.
            val mainQueue = process.getGlobalVariableAddress("_dispatch_main_q")
            val dispatchAsync = process.getFunction("dispatch_async_f")
            // The context argument is null because block already captures everything the task
            // needs.
            dispatchAsync.invokeVoid(arrayOf<Any?>(mainQueue, null, task))
        }
        // A failed dispatch never runs the task, so nothing else would remove it.
        if (dispatched.isFailure) pendingTasks.remove(task)
        return dispatched.isSuccess
    }

    private fun insertEffectView(window: ComposeWindow): Boolean {
        val title = window.title
        // Matching is by title, so when several windows share it, the first in NSApp.windows wins.
        val nsWindow = findNSWindow(title) ?: return false
        this.nsWindow = nsWindow
        call(nsWindow, "setMovable:", 0.toByte())
        val contentView = send(nsWindow, "contentView") ?: return false
        val superview = send(contentView, "superview") ?: return false
        // The frame starts at the origin with the AWT window size. The autoresizing mask keeps it
        // sized to the superview afterwards.
        val bounds =
            NSRect(width = window.width.toDouble(), height = window.height.toDouble())
        val effectView =
            send(objcClass("NSVisualEffectView"), "alloc")
                ?.let { send(it, "initWithFrame:", bounds) } ?: return false
        call(effectView, "setMaterial:", MATERIAL_SIDEBAR)
        call(effectView, "setBlendingMode:", BLENDING_BEHIND_WINDOW)
        call(effectView, "setState:", STATE_ACTIVE)
        call(effectView, "setAutoresizingMask:", RESIZE_WIDTH_AND_HEIGHT)
        // Placed below contentView in the same superview, so the composed UI draws on top of the
        // effect.
        call(superview, "addSubview:positioned:relativeTo:", effectView, ORDER_BELOW, contentView)
        return true
    }

    /** Finds the native window in `NSApp.windows` whose title equals [title]. */
    private fun findNSWindow(title: String): Pointer? {
        val app = send(objcClass("NSApplication"), "sharedApplication") ?: return null
        val windows = send(app, "windows") ?: return null
        val count = msgSend.invokeLong(arrayOf(windows, selector("count")))
        // Null entries are dropped, and an empty window list yields null.
        return (0L until count).mapNotNull { send(windows, "objectAtIndex:", it) }.firstOrNull {
            send(it, "title")?.let { ns -> send(ns, "UTF8String") }?.getString(0, "UTF-8") == title
        }
    }

    private fun nsString(value: String): Pointer? =
        send(objcClass("NSString"), "stringWithUTF8String:", value)

    private fun objcClass(name: String) =
        process.getFunction("objc_getClass").invokePointer(arrayOf(name))

    private fun selector(name: String) =
        process.getFunction("sel_registerName").invokePointer(arrayOf(name))

    private fun send(receiver: Pointer, name: String, vararg args: Any?): Pointer? =
        msgSend.invokePointer(arrayOf<Any?>(receiver, selector(name), *args))

    private fun call(receiver: Pointer, name: String, vararg args: Any?) {
        msgSend.invokeVoid(arrayOf<Any?>(receiver, selector(name), *args))
    }

    /** Passed to Objective-C **by value** — field order and size must match `CGRect` exactly. */
    @Structure.FieldOrder("x", "y", "width", "height")
    class NSRect(
        @JvmField var x: Double = 0.0,
        @JvmField var y: Double = 0.0,
        @JvmField var width: Double = 0.0,
        @JvmField var height: Double = 0.0,
    ) : Structure(), Structure.ByValue
}

/**
 * Opens a transparent window with a full-size content area and a transparent title bar.
 * [content] receives whether the glass effect was installed once the window is showing.
 */
@Composable
fun GlassWindow(
    title: String,
    size: DpSize,
    onClose: () -> Unit,
    content: @Composable FrameWindowScope.(glass: Boolean) -> Unit,
) {
    AwtWindow(
        create = {
            ComposeWindow().apply {
                // Closing only calls onClose; the frame stays open until the caller drops this
                // AwtWindow, which disposes it.
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                this.title = title
                // Dp values are used as raw pixel counts and truncated, so 800.6.dp becomes 800
                // px.
                setSize(size.width.value.toInt(), size.height.value.toInt())
                isLocationByPlatform = true
                isUndecorated = true
                isTransparent = true
                // Transparency requires an undecorated frame; the private flag is cleared
                // afterwards so the frame is treated as decorated again.
                Frame::class.java.getDeclaredField("undecorated").apply {
                    isAccessible = true
                }.setBoolean(this, false)
                rootPane.apply {
                    // These client properties are read by macOS AWT; other platforms ignore them.
                    putClientProperty("apple.awt.fullWindowContent", true)
                    putClientProperty("apple.awt.transparentTitleBar", true)
                    putClientProperty("apple.awt.windowTitleVisible", false)
                    putClientProperty("Window.shadow", true)
                }
                addWindowListener(
                    object : WindowAdapter() {
                        override fun windowClosing(e: WindowEvent) {
                            onClose()
                        }
                    },
                )
                setContent {
                    var glass by remember { mutableStateOf(false) }
                    LaunchedEffect(Unit) {
                        // The native effect can only be installed on a visible window.
                        while (!window.isShowing) {
                            // Polls about once per 60 Hz frame until the window is showing.
                            delay(16)
                        }
                        glass = Vibrancy.install(window)
                    }
                    // This runs before the effect finishes, so the first frames are composed with
                    // glass false.
                    content(glass)
                }
            }
        },
        dispose = ComposeWindow::dispose,
    )
}
