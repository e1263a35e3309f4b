/*
 * Gives UI tests a temporary git repository on branch main, with a local identity. files is the
 * observable status snapshot that views take, and refresh reloads it. onRun runs the given work on
 * the calling thread, records every GitResult and passes success to the done callback, so a test
 * can assert right after a click. git fails with the command's combined output whenever it exits
 * non-zero.
 */
package obsavia.ui.changes

import androidx.compose.runtime.mutableStateOf
import obsavia.git.GitCli
import obsavia.git.GitResult
import java.io.File
import java.nio.file.Files

/** A throwaway repository with its own identity; [onRun] runs a view's git work at once. */
internal class TempRepo {
    val dir: File = Files.createTempDirectory("changes").toFile()
    val cli = GitCli(dir)

    /**
     * Properties initialise in order, so this runs before files reads the first status from the
     * new repository.
     */
    init {
        git("init", "-q", "-b", "main")
        git("config", "user.name", "Test")
        git("config", "user.email", "test@example.com")
    }

    val files = mutableStateOf(cli.status())
    val results = mutableListOf<GitResult>()
    /**
     * The two string arguments are ignored.
     */
    val onRun: (String, String, (GitCli) -> GitResult, (Boolean) -> Unit) -> Unit =
        { _, _, work, done -> val result = work(cli); results += result; done(result.ok) }

    fun refresh() { files.value = cli.status() }

    fun git(vararg args: String): String {
        // stderr is merged into stdout, so the check message on failure carries git's errors.
        val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out
    }

    /**
     * Missing parent folders are created first.
     */
    fun write(path: String, text: String) = dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
    fun read(path: String) = dir.resolve(path).readText()
    fun commitAll(message: String) { git("add", "-A"); git("commit", "-q", "-m", message) }
}
