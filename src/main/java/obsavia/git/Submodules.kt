package obsavia.git

import obsavia.ui.t

/**
 * One submodule: [head] is the commit checked out in it (null when not initialized), [target]
 * the commit this repository records (null while that entry is conflicted).
 */
data class SubmoduleInfo(
    val path: String,
    val url: String,
    val head: String?,
    val target: String?,
    val dirty: Boolean,
    val problem: String?,
    val ready: Boolean,
)

/** The submodules recorded in the index, with the state of each checkout. */
fun GitCli.submodules(): List<SubmoduleInfo> {
    // Submodules are the gitlink entries (mode 160000), "mode object stage\tpath"; a conflicted
    // one is listed once per stage.
    val links = read("ls-files", "--stage", "-z").split('\u0000').filter { it.startsWith("160000 ") }
        .groupBy({ it.substringAfter('\t') }, { it.substringBefore('\t').split(' ') })
    if (links.isEmpty()) return emptyList()
    // .gitmodules maps each submodule name to its path and url; "key\nvalue" per NUL-ended entry.
    // Without the file Git exits non-zero and nothing is listed.
    val config = raw(listOf("config", "-z", "-f", ".gitmodules", "--get-regexp", """^submodule\..*\.(path|url)$"""))
        .text.split('\u0000').filter { '\n' in it }.map { it.substringBefore('\n') to it.substringAfter('\n') }
    // Names may contain dots, so the key is split at its last dot.
    val names = config.filter { it.first.endsWith(".path") }.associate { it.second to it.first.removeSuffix(".path") }
    val urls = config.filter { it.first.endsWith(".url") }.associate { it.first.removeSuffix(".url") to it.second }
    return links.map { (path, stages) ->
        val url = names[path]?.let(urls::get).orEmpty()
        val target = stages.singleOrNull { it[2] == "0" }?.get(1)
        val directory = workTree.resolve(path)
        // Only a checkout with its own .git is asked; an empty directory would answer for this
        // repository.
        val module = atPath(directory).takeIf { directory.resolve(".git").exists() }
        val state = runCatching {
            module?.let { it.raw(listOf("rev-parse", "-q", "--verify", "HEAD")).text.trim().ifEmpty { null } to it.status().isNotEmpty() }
        }
        val problem = when {
            target == null -> t("Conflicting recorded commits; resolve the merge first", "记录的提交有冲突，请先解决合并")
            names[path] == null -> t("Not listed in .gitmodules", "未在 .gitmodules 中登记")
            else -> state.exceptionOrNull()?.let { errorSummary(it.message.orEmpty()) }
        }
        SubmoduleInfo(path, url, state.getOrNull()?.first, target, state.getOrNull()?.second == true, problem,
            ready = problem == null && url.isNotBlank())
    }
}

/** Checks out the recorded commit of that one submodule, cloning it first if needed (`git submodule update --init`). */
fun GitCli.updateSubmodule(info: SubmoduleInfo): GitResult =
    execute(OperationRequest.command(listOf("submodule", "update", "--init", "--", info.path), network = true))
