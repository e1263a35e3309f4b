package obsavia.platform

import java.util.prefs.Preferences

/**
 * The one place Preflight's user preferences live.
 */
object AppPreferences {

    const val NODE = "preflight"

    /** The identity the app shipped under, read once so its settings are kept. */
    const val LEGACY_NODE = "obsavia"

    val node: Preferences by lazy { open(Preferences.userRoot()) }

    /**
     * Opens the [name] node, carrying forward a [legacy] node's settings the
     * first time. The copy happens only when [name] did not exist yet, so it
     * runs once and a preference set since then can never be overwritten.
     *
     * The legacy node is read and left in place rather than removed.
     */
    internal fun open(root: Preferences, name: String = NODE, legacy: String = LEGACY_NODE): Preferences {
        // Existence must be read before node(), which creates the node and would make every start
        // look like a repeat.
        val fresh = !root.nodeExists(name)
        val node = root.node(name)
        if (fresh && root.nodeExists(legacy)) {
            val old = root.node(legacy)
            for (key in old.keys()) old.get(key, null)?.let { node.put(key, it) }
            // A failed flush is ignored; the copied values stay in the returned node for this
            // session.
            runCatching { node.flush() }
        }
        return node
    }
}
