/*
 * Draws the single footer text line under the commit list, switching both its colour and its click
 * handling on whether a footer callback was supplied.
 */
package obsavia.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import obsavia.ui.Palette
import obsavia.ui.TypeScale

/**
 * Renders the footer row; it is clickable and link-coloured only when [onFooter] is set.
 */
internal class CommitFooter(
    private val onFooter: (() -> Unit)?,
    private val footer: String,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        val color =
            if (onFooter != null) Palette.link else Palette.faint
        // Without a callback nothing is added to the modifier, so the footer takes no clicks at
        // all.
        val modifier = Modifier.fillMaxWidth().then(
            if (onFooter != null) Modifier.clickable(onClick = onFooter) else Modifier
        )
        // Padding comes after the clickable in the chain, so the whole padded area, not just the
        // glyphs, responds to clicks.
        androidx.compose.material3.Text(
            footer,
            modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = color,
            fontSize = TypeScale.small,
        )
    }
}
