package obsavia.ui

import androidx.compose.ui.unit.sp

/** The font sizes used across the app. */
object TypeScale {
    /**
     * Sizes are in sp, so they follow the user's font scale.
     */
    val caption = 12.sp
    val small = 13.sp
    val body = 14.sp
    val heading = 16.sp
    val title = 17.sp
}
