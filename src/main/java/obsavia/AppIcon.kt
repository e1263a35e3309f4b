/*
 * Chooses the app name and icon image by whether it runs as a dev build.
 */
package obsavia

import java.awt.image.BufferedImage
import javax.imageio.ImageIO

object AppIcon {
    /**
     * An explicit preflight.dev property wins; otherwise it counts as dev when
     * jpackage.app-version is unset.
     */
    private val isDev: Boolean = System.getProperty("preflight.dev")?.toBoolean()
        ?: (System.getProperty("jpackage.app-version") == null)

    val name: String = if (isDev) "Preflight Dev" else "Preflight"

    fun load(): BufferedImage? =
        AppIcon::class.java.getResourceAsStream(if (isDev) "/icon-dev.png" else "/icon.png")
            ?.use { ImageIO.read(it) }
}
