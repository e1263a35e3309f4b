package obsavia.platform

/**
 * Which directory-tree changes are worth a repository refresh.
 *
 * Changes inside a `.git` directory are ignored when their first path segment
 * is one of [IgnoredInGitDir], which also lists the app's own operation lock
 * and switch-origin markers so it is not refreshed by its own operations.
 */
class ChangeFilter(gitDirs: List<String>) {

    private val gitDirs = gitDirs.map { normalize(it) }

    private fun normalize(path: String) = path.replace('\\', '/').trimEnd('/')

    /** False when the path lies under a git dir inside one of the ignored entries. */
    fun isRelevant(path: String): Boolean {
        val p = normalize(path)
        for (gitDir in gitDirs) {
            // Matching "$gitDir/" rather than a bare prefix keeps a sibling such as "/r/.github"
            // from matching "/r/.git".
            if (p != gitDir && !p.startsWith("$gitDir/")) continue
            // For example, "/r/.git/objects/ab/cd" gives "objects". The git dir itself gives "",
            // which is not listed, so it stays relevant.
            val first = p.removePrefix(gitDir).trimStart('/').substringBefore('/')
            // The first git dir containing the path decides; later ones are not consulted.
            return first !in IgnoredInGitDir
        }
        return true // outside any git dir: always worth a refresh
    }

    private companion object {
        val IgnoredInGitDir = setOf(
            "objects",
            "logs",
            "lfs",
            "hooks",
            "modules",
            "worktrees",
            "preflight-operation.lock",
            "preflight-switch-origin",
            "obsavia-operation.lock",
            "obsavia-switch-origin",
        )
    }
}
