/*
 * Holds one theme's colours, deriving the raised and hover tints from accent so they always match
 * it.
 */
package obsavia.ui

import androidx.compose.ui.graphics.Color

/** A complete colour scheme for either theme. */
internal class Scheme(
    val ground: Color,
    val rail: Color,
    val panel: Color,
    val field: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val node: Color,
    val accent: Color,
    val accentInk: Color,
    val onAccent: Color,
    val link: Color,
    val added: Color,
    val removed: Color,
    val modified: Color,
    val copied: Color,
    val lanes: List<Color>,
) {
    /**
     * Both keep accent's hue; 0.15 alpha versus 0.08 makes hover the fainter tint.
     */
    val raised: Color = accent.copy(alpha = 0.15f)
    val hover: Color = accent.copy(alpha = 0.08f)
}
