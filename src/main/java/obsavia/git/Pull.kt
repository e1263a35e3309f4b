/*
 * Builds the data behind the pull dialog and then runs a pull in two stages. pullOptions reads the
 * current branch, the remotes, the configured upstream and the saved strategy. It also
 * reverse-maps each remote's tracking refs to branch names. preparePull checks that the dialog's
 * snapshot still matches HEAD, fetches one branch into its tracking ref, saves the settings and
 * returns an OperationIntent. pull plans and executes that intent. headIdentity ties these steps
 * together: a branch switch between them stops the flow.
 */
package obsavia.git

import obsavia.ui.t
import org.eclipse.jgit.transport.RefSpec

fun GitCli.pullOptions(): PullOptions {
    val current = read("symbolic-ref", "--short", "HEAD").trim()
    val remotes = read("remote").lines().filter(String::isNotBlank)
    val (remote, upstream) = config("branch.$current.remote") to config("branch.$current.merge")
    val branch = upstream?.removePrefix("refs/heads/")
    val refs = read("for-each-ref", "--format=%(refname)", "refs/remotes/").lines()
    val branches = remotes.associateWith { one ->
        val specs = raw(listOf("config", "--get-all", "remote.$one.fetch")).text.lines()
            .filter { it.isNotBlank() && !it.startsWith('^') }
            .mapNotNull { runCatching { RefSpec(it) }.getOrNull() }
        // Symbolic HEAD refs are skipped so they don't appear as a branch.
        refs.filter { !it.endsWith("/HEAD") }.flatMap { ref ->
            specs.filter { it.destination != null && it.matchDestination(ref) }.mapNotNull { spec ->
                spec.expandFromDestination(ref).source?.takeIf { it.startsWith("refs/heads/") }?.removePrefix("refs/heads/")
            }
        }.distinct().sorted()
    }
    // The preflight key wins over the obsavia key. If neither is set, valueOf("") throws, and so
    // does an unknown name; either way the default is MERGE.
    val default = runCatching { PullStrategy.valueOf(config("preflight.pullstrategy") ?: config("obsavia.pullstrategy").orEmpty()) }
        .getOrDefault(PullStrategy.MERGE)
    val allRemotes =
        remotes + listOfNotNull(remote?.takeIf { it == "." })
    val head = headIdentity()
    // Guards against a branch switch after the symbolic-ref read, so every value above describes
    // the same branch.
    check(head.startsWith("ref: refs/heads/$current|")) { "Current branch changed" }
    return PullOptions(default, allRemotes, current, remote, branch, branches, head)
}

fun GitCli.preparePull(settings: PullSettings): PreparedPull {
    var intent: OperationIntent? = null
    val result = coordinator.execute(OperationRequest(OperationKind.FETCH, listOf("fetch", settings.remote), true)) {
        check(currentOperation() == null) { "Finish the current Git operation first" }
        val current = read("symbolic-ref", "--short", "HEAD").trim()
        val head = headIdentity()
        // A null expected value skips that comparison, so settings built without a snapshot pass.
        check((settings.expectedHead == null || settings.expectedHead == head) &&
            (settings.expectedBranch == null || settings.expectedBranch == current)) { "Pull dialog expired: current branch changed" }
        if (settings.remote != ".")
            check(read("remote").lines().contains(settings.remote)) { "Unknown remote" }
        check(raw(listOf("check-ref-format", "refs/heads/${settings.branch}")).exitCode == 0) { "Invalid branch" }
        val source = "refs/heads/${settings.branch}"
        val specs = raw(listOf("config", "--get-all", "remote.${settings.remote}.fetch")).text.lines()
            .filter { it.isNotBlank() && !it.startsWith('^') }
            .mapNotNull { runCatching { RefSpec(it) }.getOrNull() }
        val mapped = specs.firstOrNull { it.matchSource(source) && it.destination != null }
            ?.expandFromSource(source)?.destination
        // If no spec maps the source, origin/main falls back to refs/remotes/origin/main. A local
        // pull reads the branch itself.
        val tracking = if (settings.remote == ".") source else mapped ?: "refs/remotes/${settings.remote}/${settings.branch}"
        check(settings.remote == "." || tracking.startsWith("refs/remotes/")) { "Pull requires a remote-tracking fetch destination" }
        val fetched = if (settings.remote == ".") GitResult(null, "Local upstream")
        else execute(OperationRequest.command(listOf("fetch", "--no-tags", "--", settings.remote, "+$source:$tracking"), true))
        if (!fetched.ok) return@execute fetched
        // The checks above only hold if HEAD didn't move while the fetch ran.
        check(head == headIdentity()) { "Fetch completed, but current branch changed; integration was not started" }
        // Peels the tracking ref to a commit, and --end-of-options keeps a ref name from being
        // read as an option.
        val oid = read("rev-parse", "--verify", "--end-of-options", "$tracking^{commit}").trim()
        raw(listOf("config", "--local", "preflight.pullstrategy", settings.strategy.name), teach = true).requireSuccess()
        if (settings.setUpstream) {
            // The fetch spec is added only when none maps this branch, so later plain fetches keep
            // the tracking ref current.
            if (settings.remote != "." && mapped == null)
                raw(listOf("config", "--local", "--add", "remote.${settings.remote}.fetch", "+$source:$tracking"), teach = true).requireSuccess()
            raw(listOf("config", "--local", "branch.$current.remote", settings.remote), teach = true).requireSuccess()
            raw(listOf("config", "--local", "branch.$current.merge", "refs/heads/${settings.branch}"), teach = true).requireSuccess()
        }
        // FF_ONLY produces a MERGE intent with ffOnly set.
        intent = OperationIntent(if (settings.strategy == PullStrategy.REBASE) PreviewKind.REBASE else PreviewKind.MERGE, oid,
            ffOnly = settings.strategy == PullStrategy.FF_ONLY, expectedHead = head)
        fetched
    }
    // The integration intent is only handed out when the fetch succeeded.
    return PreparedPull(result, intent.takeIf { result.ok })
}

fun GitCli.pull(settings: PullSettings): GitResult = coordinator.execute(OperationRequest(OperationKind.PULL, listOf("pull", settings.remote, settings.branch), true)) {
    val prepared = preparePull(settings)
    val intent = prepared.intent ?: return@execute prepared.result
    val plan = planOperation(intent)
    // Only a merge with no commits to bring in stops early; a rebase is still executed.
    if (plan.commits == 0 && intent.kind == PreviewKind.MERGE) return@execute GitResult(null, t("Already up to date.", "已是最新。"))
    val integrated = executePlan(plan)
    // Blank outputs are dropped before the fetch and integration messages are joined.
    integrated.copy(output = listOf(prepared.result.output, integrated.output).filter(String::isNotBlank).joinToString("\n"))
}

fun GitCli.savedPull(): PullSettings? = pullOptions().run {
    // Each `return null` leaves savedPull itself, so a missing upstream remote or branch yields
    // null.
    PullSettings(strategy, upstreamRemote ?: return null, upstreamBranch ?: return null, false, expectedHead = head, expectedBranch = current)
}

// Raw HEAD file contents plus the resolved commit, used to detect branch switches.
fun GitCli.headIdentity(): String = ownDirectory.resolve("HEAD").readText().trim() + "|" + read("rev-parse", "HEAD").trim()
