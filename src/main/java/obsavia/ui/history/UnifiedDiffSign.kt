package obsavia.ui.history

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The sign column of a unified diff line, drawn in [fg]. */
internal class UnifiedDiffSign(
    private val sign: String,
    private val fg: Color,
) {
    @Composable
    operator fun invoke() {
        // The fixed width makes the code after the sign start at the same column on every line.
        CodeText(sign, fg, Modifier.width(14.dp))
    }
}
