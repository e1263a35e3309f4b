package obsavia.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a blocking [load] off the main thread, showing a spinner / message around its [content]. */
@Composable
fun <T : Any> Loaded(
    key: Any,
    modifier: Modifier,
    load: () -> T,
    content: @Composable (T) -> Unit,
) {
    // Keyed on key, so a new key drops the old result and shows the spinner again instead of stale
    // content.
    val state = remember(key) { mutableStateOf<Result<T>?>(null) }
    LaunchedEffect(key) {
        // runCatching turns a throw from load into a failed Result, which is shown as a message;
        // Dispatchers.IO keeps the blocking read off the main thread.
        state.value = withContext(Dispatchers.IO) { runCatching(load) }
    }
    // Read once so every branch below sees the same result.
    val current = state.value
    when {
        current == null -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
        current.isFailure -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                t("Couldn't read: ${current.exceptionOrNull()?.message}", "读取失败：${current.exceptionOrNull()?.message}"),
                color = Palette.removed,
                fontSize = TypeScale.body,
            )
        }
        else -> content(current.getOrThrow())
    }
}
