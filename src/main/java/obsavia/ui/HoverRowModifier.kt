/*
 * Gives a row a hover highlight: hover events feed an interaction source, and its hovered state
 * picks Palette.hover or a transparent background.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color

/**
 * composed lets remember and state collection run for each element the modifier is applied to.
 */
fun Modifier.hoverRow(): Modifier = composed {
    // Remembering keeps one source across recompositions, so hover state is not reset.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    hoverable(interaction).background(if (hovered) Palette.hover else Color.Transparent)
}
