package obsavia.git

import java.io.File

/** A temporary repository (`git init -b main`) with its identity in its own config. */
class TestRepo(val dir: File, bare: Boolean = false) {
    init {
        dir.mkdirs()
        git("init", "-q", "-b", "main", *if (bare) arrayOf("--bare") else emptyArray())
        git("config", "user.name", "Tester")
        git("config", "user.email", "tester@example.com")
        git("config", "commit.gpgsign", "false")
    }

    val cli get() = GitCli(dir)

    /** Runs the git binary here and returns its trimmed output; a failure throws. */
    fun git(vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
        return output.trim()
    }

    fun write(path: String, text: String) = dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
    fun read(path: String) = dir.resolve(path).readText()

    /** Writes and commits [path]; returns the new commit id. */
    fun commit(path: String, text: String, message: String = "edit $path"): String {
        write(path, text)
        git("add", "--", path)
        git("commit", "-q", "-m", message)
        return git("rev-parse", "HEAD")
    }

    fun file(path: String) = cli.status().single { it.path == path }
    fun head() = git("rev-parse", "HEAD")
}

/** Fails the calling test when the git binary is older than [major].[minor] (rebase --empty=stop needs 2.45). */
fun requireGit(major: Int, minor: Int) {
    val version = ProcessBuilder("git", "--version").start().inputStream.readBytes().decodeToString()
    val (a, b) = Regex("""(\d+)\.(\d+)""").find(version)!!.destructured
    check(a.toInt() > major || a.toInt() == major && b.toInt() >= minor) { "needs git $major.$minor or newer on PATH" }
}
