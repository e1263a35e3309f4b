/*
 * On disposal, closes the repository of whatever RepoState is current. Nothing happens when the
 * state is null.
 */
package obsavia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RepoCloseEffect(
    private val state: MutableState<RepoState?>,
) : DisposableEffectResult {
    override fun dispose() {
        state.value?.repo?.close()
    }
}
