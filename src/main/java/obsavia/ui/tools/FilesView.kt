package obsavia.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import kotlinx.coroutines.delay

@Composable
fun AfterDelay(content: @Composable () -> Unit) {
    var show by remember { mutableStateOf(false) }
    // The effect starts once each time this enters composition. Leaving within 200 ms cancels it,
    // so the content never shows, and re-entering starts the delay over.
    LaunchedEffect(Unit) {
        delay(200)
        show = true
    }
    if (show) {
        content()
    }
}

@Composable
fun RowNote(text: String, depth: Int) {
    Text(
        text = text,
        modifier = Modifier
            .height(26.dp)
            .padding(start = 14.dp + 18.dp * depth + 38.dp)
            .wrapContentHeight(),
        color = Palette.faint,
        fontSize = TypeScale.small,
    )
}

@Composable
private fun Chevron(expanded: Boolean) {
    val tint = Palette.muted
    Canvas(
        Modifier
            .size(10.dp)
            .rotate(if (expanded) 90f else 0f),
    ) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // This path points right; rotating it 90° when expanded makes it point down.
            moveTo(w * 0.30f, h * 0.15f)
            lineTo(w * 0.72f, h * 0.50f)
            lineTo(w * 0.30f, h * 0.85f)
        }
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = 1.6f,
                cap = StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            ),
        )
    }
}
