package obsavia.git

import obsavia.ui.isMac
import obsavia.ui.t
import java.io.File

/**
 * Relays Git and SSH credential prompts through a macOS dialog.
 *
 * The script reads the prompt text to choose a dialog: buttons for yes/no
 * host-key trust, a hidden field for passwords, passphrases and PINs, and a
 * plain text field otherwise.
 *
 * One script serves as both `GIT_ASKPASS` and `SSH_ASKPASS`, with
 * `SSH_ASKPASS_REQUIRE=force`.
 */
object Askpass {
    /**
     * The quoted APPLESCRIPT marker keeps the shell from expanding the body, and the prompt
     * arrives as the first argument. Choosing trust answers yes; the cancel button ends the dialog
     * with an error instead.
     */
    private fun script(cancel: String, trust: String): String = """#!/bin/sh
exec /usr/bin/osascript - "${'$'}1" <<'APPLESCRIPT'
on run argv
    set promptText to item 1 of argv
    activate
    if promptText contains "yes/no" then
        display dialog promptText buttons {"$cancel", "$trust"} default button "$cancel" cancel button "$cancel" with title "Preflight" with icon caution
        return "yes"
    end if
    if promptText contains "assword" or promptText contains "assphrase" or promptText contains "PIN" then
        return text returned of (display dialog promptText default answer "" with hidden answer with title "Preflight")
    end if
    return text returned of (display dialog promptText default answer "" with title "Preflight")
end run
APPLESCRIPT
"""

    /**
     * Created once per process on first use; null off macOS.
     */
    private val path: String? by lazy {
        if (!isMac()) return@lazy null
        val file = File.createTempFile("preflight-askpass", ".sh")
        // Button labels follow the UI language at the time the script is written.
        file.writeText(script(t("Cancel", "取消"), t("Trust", "信任")))
        // Drop access for everyone, then give read, write and execute to the owner only.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
        file.setExecutable(true, true)
        file.deleteOnExit()
        file.path
    }

    /** Environment that makes prompting use the dialog; empty elsewhere. */
    fun environment(): Map<String, String> {
        val script = path ?: return emptyMap()
        return mapOf(
            "GIT_ASKPASS" to script,
            "SSH_ASKPASS" to script,
            "SSH_ASKPASS_REQUIRE" to "force",
        )
    }

}
