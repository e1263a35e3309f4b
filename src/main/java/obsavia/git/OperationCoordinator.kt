/*
 * Serializes Git operations on a repository within this process and across processes. A static map
 * gives one in-process lock per key: the work tree for clones, and the shared Git directory for
 * everything else. While holding that lock, non-clone operations also take a non-blocking file
 * lock inside that directory. If another holder has the file lock, the operation fails at once
 * rather than waiting. A thread-local lease set lets nested calls on the same thread skip the file
 * lock.
 */
package obsavia.git

import obsavia.ui.t
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class OperationCoordinator(private val cli: GitCli) {
    fun execute(request: OperationRequest, action: () -> GitResult): GitResult {
        // A clone has no common directory yet, so it is keyed by its target work tree.
        val key = if (request.kind == OperationKind.CLONE) cli.workTree.canonicalPath else cli.commonDirectory.canonicalPath
        // The map is static, so separate coordinators for the same repository share one lock;
        // ReentrantLock also lets a thread re-enter for nested calls.
        val gate = gates.computeIfAbsent(key) { ReentrantLock() }
        gate.withLock {
            return withLease(key, request.kind) {
                // When this reports a leftover process, the action is never run.
                if (GitProcess.hasUnfinishedProcess()) {
                    GitResult(
                        GitFailure.UNKNOWN,
                        t(
                            "A previous Git process has not stopped. Refresh after it exits.",
                            "先前的 Git 进程尚未结束，请等待后刷新。",
                        ),
                    )
                } else {
                    attemptGitOperation(action)
                }
            }
        }
    }

    private fun withLease(key: String, kind: OperationKind, action: () -> GitResult): GitResult {
        // Clone, and callers already holding the lease on this thread, skip the
        // cross-process file lock.
        if (kind == OperationKind.CLONE || key in leases.get()) return action()
        // tryLock returns null when another process holds the lock; the returned failure is passed
        // on unchanged.
        return attemptGitOperation {
            FileChannel.open(
                cli.commonDirectory.resolve("obsavia-operation.lock").toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).use { channel ->
                channel.tryLock()?.use {
                    // Recording the key makes nested execute calls on this thread skip the file
                    // lock, since a second lock on the same file from this JVM would throw instead
                    // of returning null.
                    leases.get() += key
                    try {
                        action()
                    } finally {
                        // Removing the key in finally keeps a failed action from leaving a stale
                        // lease on this thread.
                        leases.get() -= key
                    }
                } ?: GitResult(
                    GitFailure.OTHER,
                    t(
                        "Another Preflight process is changing this repository",
                        "另一个 Preflight 进程正在修改此仓库",
                    ),
                )
            }
        }
    }

    companion object {
        private val gates = ConcurrentHashMap<String, ReentrantLock>()
        /**
         * Each thread has its own set, so a lease never exempts another thread.
         */
        private val leases = ThreadLocal.withInitial { mutableSetOf<String>() }
    }
}
