/*
 * Derives a height range and default for the detail sheet from the available space, and clamps
 * requested heights into that range.
 */
package obsavia.ui.history

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class DetailSheetBounds(available: Dp) {
    val maximum = available.coerceAtLeast(0.dp)
    /**
     * Capping at maximum keeps minimum at or below maximum, so coerceIn never throws; with 100.dp
     * available, both become 100.dp.
     */
    val minimum = minOf(180.dp, maximum)
    val default = (available * DEFAULT_DETAIL_FRACTION).coerceIn(minimum, maximum)

    fun clamp(height: Dp): Dp = height.coerceIn(minimum, maximum)
}
