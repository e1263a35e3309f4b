package obsavia.ui.history

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.t
import kotlin.text.take

/**
 * Pill with the short hash whose label turns to Copied once clicked.
 */
@Composable
private fun CopyHash(commit: CommitInfo) {
    val clipboard = LocalClipboardManager.current

    val id = commit.id
    // Resets to "Copy" whenever a different commit is shown
    var copied by remember(id) { mutableStateOf(false) }
    // The same shape feeds clip and border, so the click ripple and the outline share the rounded
    // corners.
    val shape = RoundedCornerShape(5.dp)
    Row(
        modifier =
            Modifier
                .height(26.dp)
                .clip(shape)
                .border(1.dp, Palette.line, shape)
                .clickable {
                    // Copies the full id, not the seven-character label; the flag then stays set
                    // until a different commit resets it, with no timeout.
                    clipboard.setText(AnnotatedString(commit.id))
                    copied = true
                }.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // take(7) gives the whole id when it is shorter than seven characters.
        Text(commit.id.take(7), fontSize = TypeScale.small, fontFamily = codeFont)
        Text(
            if (copied) t("Copied", "已复制") else t("Copy", "复制"),
            color = if (copied) Palette.added else Palette.muted,
            fontSize = TypeScale.small,
        )
    }
}
