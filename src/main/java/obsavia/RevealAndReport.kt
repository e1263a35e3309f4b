/*
 * Reveals a directory in the file manager on the IO dispatcher and reports any failure through
 * netState.
 */
package obsavia

import androidx.compose.runtime.MutableState
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun revealAndReport(dir: File, netState: MutableState<NetStatus?>) {
  val error = withContext(Dispatchers.IO) { revealError(dir) }
  // Success leaves netState untouched, while a failure replaces it with a FAILED status.
  if (error != null) {
    netState.value = NetStatus(
        t("Couldn't show ${dir.name}", "无法显示 ${dir.name}"),
        error.message ?: error.toString(), NetState.FAILED)
  }
}
