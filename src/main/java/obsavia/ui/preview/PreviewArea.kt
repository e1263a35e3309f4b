/*
 * Renders the center preview pane as a 40dp header row (a file icon, the content's title and a
 * close button), a divider, and then a body chosen by the sealed PreviewContent type. The body
 * gets a modifier with full width and weight 1, so it fills the height left under the header.
 */
package obsavia.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import obsavia.ui.Icon
import obsavia.ui.Icons
import obsavia.ui.IconButton
import obsavia.ui.Hint
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t

/**
 * Host for every preview kind. It renders a header (kind icon, title,
 * close) plus the body that [content] selects. The body takes the space
 * left below the header.
 */
@Composable
fun PreviewArea(
    content: PreviewContent,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its size and placement apply before the background is
    // drawn.
    Column(modifier.background(Palette.ground)) {
        // Header
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(start = 18.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.File, Palette.muted)
            // With weight(1f), the title takes only the row width left over, and long paths end in
            // an ellipsis on one line, so the close button stays on screen.
            Text(
                content.title,
                Modifier.weight(1f),
                fontSize = TypeScale.body,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Hint(t("Close preview", "关闭预览")) {
                IconButton(Icons.Close, onClick = onClose)
            }
        }

        HorizontalDivider()

        // This weight only works inside the Column scope.
        val body = Modifier.fillMaxWidth().weight(1f)
        // PreviewContent is sealed, so each new case needs its own branch here.
        when (content) {
            is PreviewContent.Document -> TextDocumentView(content.document, body)
        }
    }
}
