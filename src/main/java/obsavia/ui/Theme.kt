/*
 * Defines the app's light and dark colour sets, its UI and code fonts, and the Material theme
 * wrapper. ObsaViaTheme reads the dark flag and the current colours from Palette, builds a
 * Material ColorScheme and a scrollbar style from them, and provides both, plus a default text
 * style, to its content. darkScheme and lightScheme put the same Palette colours into the same
 * Material slots. rowHighlight reads Palette colours each time a row is drawn.
 */
package obsavia.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.dp

/**
 * Seventeen single colours followed by an eight-colour list, passed to Scheme by position, so
 * reordering them changes the role each colour fills.
 */
internal val Light = Scheme(
    Color(0xFFF7F7F6),
    Color(0xFFECECEA),
    Color(0xFFF2F2F0),
    Color(0xFFFFFFFF),
    Color(0xFFDADAD6),
    Color(0xFF1F1F1E),
    Color(0xFF5C5C58),
    Color(0xFF6C6C68),
    Color(0xFFFFFFFF),
    Color(0xFFC2570C),
    Color(0xFFA54A0A),
    Color(0xFFFFFFFF),
    Color(0xFF1F56C4),
    Color(0xFF1A7F4B),
    Color(0xFFCF222E),
    Color(0xFF9A6700),
    Color(0xFF6D4FC4),
    listOf(
        Color(0xFF1F6FD6), Color(0xFFC2570C), Color(0xFF1A7F4B), Color(0xFFB8399A),
        Color(0xFF9A6700), Color(0xFF0E7C86), Color(0xFF6D4FC4), Color(0xFFCF222E),
    ),
)

/**
 * Same positional order as Light, so each entry here pairs with the entry at the same place there.
 */
internal val Dark = Scheme(
    Color(0xFF232323),
    Color(0xFF1B1B1B),
    Color(0xFF1F1F1F),
    Color(0xFF2C2C2C),
    Color(0xFF3A3A3A),
    Color(0xFFEAEAE8),
    Color(0xFFA8A8A4),
    Color(0xFF92928E),
    Color(0xFFEAEAE8),
    Color(0xFFF08A3C),
    Color(0xFFF7AE74),
    Color(0xFF241203),
    Color(0xFF8AB4FF),
    Color(0xFF3FB950),
    Color(0xFFF85149),
    Color(0xFFD29922),
    Color(0xFFA48BF0),
    listOf(
        Color(0xFF4DA3FF), Color(0xFFFF7A59), Color(0xFF3FB950), Color(0xFFE66CC8),
        Color(0xFFFFD23F), Color(0xFF2FD4D4), Color(0xFFA78BFA), Color(0xFFFF9F45),
    ),
)

/**
 * Case-sensitive prefix test, so an os.name such as "Mac OS X" matches.
 */
fun isMac() = System.getProperty("os.name").startsWith("Mac")

/** UI font: PingFang SC on macOS, the platform default elsewhere. */
@OptIn(ExperimentalTextApi::class)
val uiFont: FontFamily = if (isMac()) {
    // Only these three weights are listed, so requests for other weights, such as Bold, fall back
    // to the nearest of them.
    FontFamily(
        SystemFont("PingFang SC", FontWeight.Normal),
        SystemFont("PingFang SC", FontWeight.Medium),
        SystemFont("PingFang SC", FontWeight.SemiBold),
    )
} else {
    FontFamily.Default
}

/** Monospace font for code: Menlo on macOS, the platform monospace elsewhere. */
@OptIn(ExperimentalTextApi::class)
val codeFont: FontFamily = if (isMac()) {
    FontFamily(
        SystemFont("Menlo", FontWeight.Normal),
        SystemFont("Menlo", FontWeight.Bold),
    )
} else {
    FontFamily.Monospace
}

/** App-wide theme: colour scheme, default text font and scrollbar style. */
@Composable
fun ObsaViaTheme(content: @Composable () -> Unit) {
    val dark = Palette.isDark()
    // The scheme is rebuilt only when dark changes, so the Palette colours it holds are the ones
    // read at that recomposition.
    val scheme = remember(dark) { if (dark) darkScheme() else lightScheme() }
    // Read on every recomposition, but only captured into the scrollbar style when dark changes.
    val ink = Palette.ink
    val scroller = remember(dark) {
        // With a 6dp thickness, a 3dp corner radius gives the thumb fully round ends. It fades
        // from 16% to 32% of ink's opacity over 150 ms on hover.
        ScrollbarStyle(
            minimalHeight = 32.dp,
            thickness = 6.dp,
            shape = RoundedCornerShape(3.dp),
            hoverDurationMillis = 150,
            unhoverColor = ink.copy(alpha = 0.16f),
            hoverColor = ink.copy(alpha = 0.32f),
        )
    }
    // Text defaults to the UI font
    MaterialTheme(colorScheme = scheme) {
        // Nested inside MaterialTheme, so these values override the ones it provides. The
        // TextStyle sets only the font family.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(fontFamily = uiFont),
            LocalScrollbarStyle provides scroller,
            content = content,
        )
    }
}

/**
 * Only the slots not named here differ from lightScheme; they come from Material's dark defaults.
 * Background and surface share one colour.
 */
internal fun darkScheme(): ColorScheme = darkColorScheme(
    primary = Palette.accent,
    onPrimary = Palette.onAccent,
    background = Palette.ground,
    onBackground = Palette.ink,
    surface = Palette.ground,
    onSurface = Palette.ink,
    onSurfaceVariant = Palette.muted,
    error = Palette.removed,
    outline = Palette.line,
    outlineVariant = Palette.line,
    surfaceContainerHighest = Palette.field,
    surfaceContainerLow = Palette.rail,
)

internal fun lightScheme(): ColorScheme = lightColorScheme(
    primary = Palette.accent,
    onPrimary = Palette.onAccent,
    background = Palette.ground,
    onBackground = Palette.ink,
    surface = Palette.ground,
    onSurface = Palette.ink,
    onSurfaceVariant = Palette.muted,
    error = Palette.removed,
    outline = Palette.line,
    outlineVariant = Palette.line,
    surfaceContainerHighest = Palette.field,
    surfaceContainerLow = Palette.rail,
)

/** Selected rows get a raised fill and a 2dp accent stripe on the left. */
fun Modifier.rowHighlight(selected: Boolean): Modifier = drawBehind {
    // Unselected rows draw nothing, and the row's content is always drawn on top.
    if (selected) {
        drawRect(Palette.raised)
        // The stripe's 2dp width is converted at the current density, for example 4px at density
        // 2. It runs the full height from the top-left corner.
        drawRect(
            color = Palette.accent,
            size = Size(2.dp.toPx(), size.height),
        )
    }
}
