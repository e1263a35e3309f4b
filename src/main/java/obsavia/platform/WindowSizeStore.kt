package obsavia.platform

import java.util.prefs.Preferences

/**
 * Persists the main-window size across launches.
 *
 * Format: `windowSize` = `"<width>x<height>"`. Position is not stored.
 */
class WindowSizeStore(private val prefs: Preferences) {
    fun read(): WindowSize {
        return try {
            val raw = prefs.get("windowSize", "")
            val parts = raw.split("x")
            val w = parts.getOrNull(0)?.toIntOrNull()
            val h = parts.getOrNull(1)?.toIntOrNull()
            // Needs exactly two positive integers: "1280x800" gives WindowSize(1280, 800);
            // "1280x0", "1x2x3" or an absent key give the default.
            if (parts.size == 2 && w != null && h != null && w > 0 && h > 0) {
                WindowSize(w, h)
            } else {
                WindowSize.Default
            }
        } catch (_: Exception) {
            WindowSize.Default
        }
    }

    fun save(size: WindowSize) {
        // Same positivity rule as read, so every stored value reads back unchanged.
        if (size.width <= 0 || size.height <= 0) return
        try {
            prefs.put("windowSize", "${size.width}x${size.height}")
            prefs.flush()
        } catch (_: Exception) {
            // Losing a single size update is preferable to throwing to the caller.
        }
    }
}
