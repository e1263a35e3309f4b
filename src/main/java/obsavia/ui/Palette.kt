/*
 * Keeps the theme flag in Compose state, loaded from preferences, and forwards each colour to Dark
 * or Light by that flag. toggle flips the flag and saves it under the same key, so composables
 * recompose and later launches start in the chosen theme.
 */
package obsavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import obsavia.platform.AppPreferences

/**
 * Reactive theme, light by default. Reading a member inside the composition
 * recomposes on toggle; the choice persists.
 */
object Palette {
    private val prefs = AppPreferences.node

    private var dark: Boolean by mutableStateOf(prefs.getBoolean("dark", false))

    fun isDark() = dark

    fun toggle() {
        dark = !dark
        prefs.putBoolean("dark", dark)
    }

    /**
     * The scheme is chosen on each read, so the colour getters follow toggle.
     */
    private val s get() = if (dark) Dark else Light

    val ground get() = s.ground
    val rail get() = s.rail
    val panel get() = s.panel
    val field get() = s.field
    val line get() = s.line
    val raised get() = s.raised
    val hover get() = s.hover
    val ink get() = s.ink
    val muted get() = s.muted
    val faint get() = s.faint
    val node get() = s.node
    val accent get() = s.accent
    val accentInk get() = s.accentInk
    val onAccent get() = s.onAccent
    val link get() = s.link
    val lanes get() = s.lanes

    val added get() = s.added
    val removed get() = s.removed
    val modified get() = s.modified
    /**
     * This reuses the scheme's link colour, since Scheme has no renamed field.
     */
    val renamed get() = s.link
    val copied get() = s.copied
}
