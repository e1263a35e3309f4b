package obsavia.ui.tools

import obsavia.logic.FileEntry
import obsavia.revealError
import obsavia.ui.t
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows `entry` from the IO dispatcher and reports any resulting error through [onFailure],
 *  using the error's message or, if it has none, its string form. Cancellation is rethrown. */
internal suspend fun showEntry(entry: FileEntry, file: File, onFailure: (String, String) -> Unit) {
    // The probe runs on the IO dispatcher; a null result means no error to report.
    val cause = withContext(Dispatchers.IO) { revealError(file) }
    // Cancellation is rethrown so the coroutine stops rather than reporting it as a failure.
    if (cause is CancellationException) throw cause
    if (cause != null) onFailure(t("Couldn't show ${entry.name}", "无法显示 ${entry.name}"), cause.message ?: cause.toString())
}
