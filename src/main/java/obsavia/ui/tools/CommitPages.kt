package obsavia.ui.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import obsavia.git.CommitInfo
import obsavia.git.ComparisonSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A side of the compare screen: its loaded commits, paging state, and total count. */
private class CommitPages(val session: ComparisonSession, val left: Boolean) {
    var commits by mutableStateOf<List<CommitInfo>>(emptyList())
    var more by mutableStateOf(true)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /** Commit count on this side. */
    val total: Long get() = (if (left) session.counts[0] else session.counts[1]).toLong()

    /** Loads the next page, skipping when busy or exhausted; failures surface on screen. */
    suspend fun load() {
        // A call made while one is in flight returns at once, so a page is never appended twice.
        if (busy || !more) return
        busy = true
        try {
            val page = withContext(Dispatchers.IO) { session.load(left) }
            commits = commits + page.commits
            more = page.hasMore
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops and a cancelled load never
            // shows as an error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: e.toString()
            // After a failure paging stays off, so later calls return early.
            more = false
        } finally {
            busy = false
        }
    }
}
