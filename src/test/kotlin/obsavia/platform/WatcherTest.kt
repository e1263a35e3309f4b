/*
 * Checks the work-tree watcher in two ways. A write into a real temporary repository must signal
 * on a conflated channel before the timeout ends. Separately, ChangeFilter's path rule decides
 * which changes inside the .git directory still count.
 */
package obsavia.platform

import obsavia.awaitWorkTreeChange
import obsavia.git.GitCli
import obsavia.watchWorkTreeChanges
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WatcherTest {
    @Test fun `a change to a work tree file is signalled`() = runBlocking {
        val dir = Files.createTempDirectory("watch").toFile()
        check(ProcessBuilder("git", "init", "-q").directory(dir).start().waitFor() == 0)
        dir.resolve("sub").mkdir()
        // CONFLATED keeps only the latest signal, so a burst of file events wakes the waiter once.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // The !! fails the test if no watcher is returned; use closes the watcher once the change
        // has arrived.
        watchWorkTreeChanges(GitCli(dir), changes)!!.use {
            dir.resolve("sub/a.txt").writeText("x")
            withTimeout(20_000) { awaitWorkTreeChange(changes) }
        }
    }

    @Test fun `changes inside a git dir count unless under its ignored entries`() {
        // Index writes inside .git still count, while objects, logs and a .lock file do not;
        // .github does not share the .git/ prefix, so it is treated as an ordinary path.
        val filter = ChangeFilter(listOf("/r/.git/"))
        assertEquals(
            listOf(true, true, true, true, false, false, false),
            listOf("/r/a.txt", "/r/.git", "/r/.git/index", "/r/.github/x", "/r/.git/objects/ab/cd", "/r/.git/logs/HEAD", "/r/.git/preflight-operation.lock")
                .map(filter::isRelevant),
        )
    }
}
