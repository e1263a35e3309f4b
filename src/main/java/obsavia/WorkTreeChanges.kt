package obsavia

import obsavia.git.GitCli
import obsavia.platform.watchWorkTree

import kotlinx.coroutines.channels.Channel

/**
 * Watch the work tree roots and the git directories, signalling each change on [changes].
 * `null` when the watch could not be set up.
 */
fun watchWorkTreeChanges(git: GitCli, changes: Channel<Unit>): AutoCloseable? =
    runCatching {
        // trySend never suspends the watcher callback. A signal the channel cannot take is
        // dropped.
        watchWorkTree(git.watchRoots, git.gitDirectories) { changes.trySend(Unit) }
    }.getOrNull()
