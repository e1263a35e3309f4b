package obsavia.ui

import androidx.compose.ui.unit.sp

/** The font sizes used across the app. */
object TypeScale {
    /**
     * Sizes are in sp, so they follow the user's font scale.
     */
    val Caption = 12.sp
    val Small = 13.sp
    val Body = 14.sp
    val Heading = 16.sp
    val Title = 17.sp
}
