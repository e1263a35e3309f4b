/*
 * Runs git as a child process with a bounded wait and reports whether the outcome can be trusted.
 * execute builds the command and environment, starts git, then pumps stdout and stderr and feeds
 * stdin on daemon threads while it waits. On timeout or interruption it kills the process tree and
 * marks the result uncertain. Handles that survive killing go into a list shared across calls,
 * which hasUnfinishedProcess prunes and reports.
 */
package obsavia.git

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Bounded execution capable of distinguishing ordinary failure from uncertain process control. */
object GitProcess {

    /**
     * Process handles still alive after stop gave up on them; shared by every call, so one stuck
     * git stays visible to later callers.
     */
    private val unfinished = CopyOnWriteArrayList<ProcessHandle>()
    private fun stopSafely(process: Process) {
        if (process.isAlive) stop(process)
    }

    fun execute(
        directory: File,
        args: List<String>,
        input: ByteArray? = null,
        environment: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 120,
        isolated: Boolean = false,
    ): GitExecution {
        val builder = ProcessBuilder(listOf("git", "-c", "diff.autoRefreshIndex=false") + args)
            .directory(directory)
        // Removes variables that would point git at a different repository, index or object store
        // than directory.
        builder.environment().keys.removeAll(
            setOf(
                "GIT_DIR", "GIT_WORK_TREE", "GIT_INDEX_FILE",
                "GIT_COMMON_DIR", "GIT_OBJECT_DIRECTORY", "GIT_ALTERNATE_OBJECT_DIRECTORIES",
            )
        )
        if (isolated) {
            // Drop every inherited GIT_* variable and ignore system/global configuration.
            builder.environment().keys.removeAll { it.startsWith("GIT_") }
            builder.environment()["GIT_ATTR_NOSYSTEM"] = "1"
            builder.environment()["GIT_CONFIG_NOSYSTEM"] = "1"
            builder.environment()["GIT_CONFIG_GLOBAL"] = "/dev/null"
            builder.environment()["GIT_NO_LAZY_FETCH"] = "1"
        }
        builder.environment()["GIT_OPTIONAL_LOCKS"] = "0"
        builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
        builder.environment()["LC_ALL"] = "C"
        // Caller entries go last, so they override any value set above.
        builder.environment().putAll(environment)
        val process = builder.start()

        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val workerFailure = AtomicReference<Throwable?>()
        fun worker(body: () -> Unit) = Thread {
            // Only the first worker exception is kept; later ones are dropped.
            try { body() } catch (e: Throwable) { workerFailure.compareAndSet(null, e) }
        }.apply { isDaemon = true }.also(Thread::start)

        val outThread = worker { process.inputStream.use { it.copyTo(stdout) } }
        val errThread = worker { process.errorStream.use { it.copyTo(stderr) } }
        // The stream is closed even when input is null, so git reads end of input instead of
        // waiting for more.
        val inThread = worker { process.outputStream.use { stream -> input?.let { stream.write(it); stream.flush() } } }
        var interrupted = false
        var uncertain = false

        fun cleanup() {
            uncertain = true
            stopSafely(process)
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            runCatching { process.outputStream.close() }
            // Joins are bounded so a stuck pump thread cannot hang the caller.
            listOf(outThread, errThread, inThread).forEach { runCatching { it.join(1_000) } }
        }
        try {
            val exited = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!exited) {
                uncertain = true
                stopSafely(process)
            }
            listOf(outThread, errThread, inThread).forEach { it.join(2_000) }
        } catch (interruption: InterruptedException) {
            interrupted = true
            uncertain = true
            stopSafely(process)
        } finally {
            if (process.isAlive || outThread.isAlive || errThread.isAlive || inThread.isAlive) cleanup()
        }
        // A process still alive after cleanup reports -1 instead of calling exitValue, which would
        // throw.
        val code = if (process.isAlive) -1 else process.exitValue()
        // A pump failure means captured output may be incomplete, so even exit code 0 is not
        // trusted.
        if (workerFailure.get() != null && code == 0) uncertain = true
        val failure = workerFailure.get()?.message?.let { ("\n" + it).toByteArray() } ?: ByteArray(0)
        val details = stderr.toByteArray() + failure +
            if (uncertain) ("\nGit execution stopped or could not be confirmed. Inspect the repository before retrying.").toByteArray() else ByteArray(0)
        // Restores the interrupt flag that catching InterruptedException cleared.
        if (interrupted) Thread.currentThread().interrupt()
        return GitExecution(code, stdout.toByteArray(), details, uncertain)
    }

    fun hasUnfinishedProcess(): Boolean {
        unfinished.removeIf { !it.isAlive }
        return unfinished.isNotEmpty()
    }

    private fun stop(process: Process) {
        // Descendants come first, in reversed order, and the git process itself last.
        val handles = process.toHandle().descendants().use { it.toList() }.asReversed() + process.toHandle()
        handles.forEach { runCatching { it.destroyForcibly() } }
        handles.forEach { handle ->
            runCatching { handle.onExit().get(2, TimeUnit.SECONDS) }
            // Anything still alive after the two-second wait is remembered in unfinished.
            if (handle.isAlive) unfinished.addIfAbsent(handle)
        }
    }

}
