/*
 * Keeps the commands FeatureVisibility.visible accepts and runs one by id.
 */
package obsavia.ui

internal class CommandRegistry(commands: List<AppCommand>) {
    val commands = commands.filter { FeatureVisibility.visible(it.id) }
    /**
     * True for a found but disabled command, which is not run.
     */
    fun execute(id: String): Boolean { val command = commands.firstOrNull { it.id == id } ?: return false; if (command.enabled) command.action(); return true }
}
