package obsavia.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont

// Small rounded chip showing a ref name in the code font on a single ellipsized line;
// primary refs get a raised background and accent ink.
@Composable
private fun RefPill(label: String, primary: Boolean) {
    // Modifier order matters: clip precedes background so the fill takes the rounded shape, and
    // padding follows background so the inset stays inside the color; the 260dp cap makes long
    // names ellipsize.
    Text(
        label,
        modifier =
            Modifier.widthIn(max = 260.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (primary) Palette.raised else Palette.panel)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (primary) Palette.accentInk else Palette.ink,
        fontSize = TypeScale.small,
        fontFamily = codeFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
