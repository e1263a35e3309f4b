/*
 * Exercises each git job against real repositories that TestRepo creates in a JUnit temporary
 * directory. Each job is called through GitCli (via TestRepo.cli) or GitRepo in the same way as
 * the App, and the result is checked with raw git commands. Two helpers build branching histories:
 * diverged gives main and other conflicting edits to one path, and fork gives each of them its own
 * new file. Operations that rewrite history mostly go through planOperation and then executePlan,
 * so the plan's counts and discarded files are checked as well as the result, and each rebase test
 * first runs a requireGit check.
 */
package obsavia.git

import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import obsavia.logic.DiffLineKind
import obsavia.logic.ModeChange
import org.junit.jupiter.api.io.TempDir

/** One test per git job, through GitCli/GitRepo as the program calls them. */
class GitJobsTest {
    /**
     * JUnit gives each test its own directory, and every repository is named inside it.
     */
    @TempDir lateinit var tmp: File

    private fun repo(name: String = "repo") = TestRepo(tmp.resolve(name))

    /** A repository whose main and "other" branches each changed [path] since their fork. */
    private fun diverged(path: String, ours: String, theirs: String) = repo().apply {
        commit(path, "base\n")
        git("switch", "-q", "-c", "other")
        commit(path, theirs, "theirs")
        git("switch", "-q", "main")
        commit(path, ours, "ours")
    }

    /** main adds b.txt and "other" adds o.txt, both after a.txt; returns other's tip. */
    private fun TestRepo.fork(): String {
        // Both branches start from a.txt, and the new files on each side never overlap, so merging
        // or rebasing between them cannot conflict. The repository is left on main.
        commit("a.txt", "base\n")
        git("switch", "-q", "-c", "other")
        val tip = commit("o.txt", "o\n")
        git("switch", "-q", "main")
        commit("b.txt", "b\n")
        return tip
    }

    @Test fun initAndOpen() {
        val dir = tmp.resolve("fresh")
        GitRepo.init(dir)
        // Opening a subdirectory finds the repository above it, and displayName is the repository
        // folder's name. A folder that is not inside any repository throws
        // IllegalArgumentException.
        GitRepo.open(dir.resolve("sub").apply { mkdirs() }).use { assertEquals("fresh", it.displayName) }
        assertFailsWith<IllegalArgumentException> { GitRepo.open(tmp.resolve("plain").apply { mkdirs() }) }
    }

    @Test fun historyPagingSearchAndJump() {
        val r = repo()
        // The ids are listed oldest first, and the messages run from "message 1" to "message 5".
        val ids = (1..5).map { r.commit("f.txt", "$it\n", "message $it") }
        GitRepo.open(r.dir).use { repo ->
            repo.openHistory().use { pager ->
                val first = pager.load(3)
                assertEquals(ids.reversed().take(3), first.commits.map { it.id })
                assertTrue(first.truncated)
                // The second load returns the whole list so far, all five commits, and
                // appendedFrom = 3 marks where the new ones start. Only two were left, so it is no
                // longer truncated.
                val all = pager.load(3)
                assertEquals(ids.reversed(), all.commits.map { it.id })
                assertEquals(3, all.appendedFrom)
                assertFalse(all.truncated)
            }
            // "MESSAGE 4" finds the commit whose message is "message 4", so the search ignores
            // case, and only ids[3] matches.
            assertEquals(listOf(ids[3]), repo.searchCommits("MESSAGE 4").ids)
            assertEquals(ids[1], repo.commit(ids[2]).parents.single())
        }
    }

    @Test fun diffOfCommitAndFile() {
        val r = repo()
        r.commit("a.txt", "one\n")
        // This commit adds one line, so its change counts 1 addition and 0 deletions.
        val second = r.commit("a.txt", "one\ntwo\n")
        r.git("update-index", "--chmod=+x", "a.txt")
        r.git("commit", "-q", "-m", "executable")
        GitRepo.open(r.dir).use { repo ->
            val change = repo.changes(second).single()
            assertEquals(1 to 0, change.additions to change.deletions)
            assertTrue("+two" in repo.diffText(change))
            // The last commit changes only the executable bit, which shows up as git's
            // regular-file mode 100644 turning into executable mode 100755. fileHistory counts all
            // three commits that touched a.txt.
            assertEquals(ModeChange("100644", "100755"), repo.changes(r.head()).single().modeChange)
            assertEquals(3, repo.fileHistory(r.head(), "a.txt").size)
        }
    }

    @Test fun statusStageUnstageDiscardIgnore() {
        val r = repo()
        r.commit("a.txt", "a\n")
        r.write("a.txt", "b\n")
        r.write("new.txt", "n\n")
        val cli = r.cli
        // The file reports git's two status letters: nothing staged in the index and 'M' in the
        // working tree.
        assertEquals(' ' to 'M', r.file("a.txt").let { it.index to it.worktree })
        assertTrue(r.file("new.txt").untracked)
        assertTrue(cli.stage(r.file("a.txt")).ok)
        assertEquals('M', r.file("a.txt").index)
        assertTrue("+b" in cli.diff(r.file("a.txt"), staged = true))
        assertTrue(cli.unstage(r.file("a.txt")).ok)
        // Discarding every status entry removes the untracked new.txt as well as the change to
        // a.txt, so the status becomes empty.
        assertTrue(cli.discard(cli.status()).ok)
        assertEquals(emptyList(), cli.status())
        r.write("build/out.bin", "x")
        // Once build is ignored as a directory, only the new .gitignore itself shows up as a
        // change.
        assertTrue(cli.ignore(listOf("build"), directory = true).ok)
        assertEquals(listOf(".gitignore"), cli.status().map { it.path })
    }

    @Test fun partialStage() {
        val r = repo()
        r.commit("a.txt", "1\n2\n3\n")
        r.write("a.txt", "1x\n2\n3y\n")
        val document = r.cli.patchDocument(r.file("a.txt"), staged = false)
        assertNull(document.unavailable)
        val first = document.lines.withIndex().filter { it.value.text in setOf("-1", "+1x") }.map { it.index }.toSet()
        assertTrue(r.cli.applySelection(document, first).ok)
        // Only the first line's change reaches the index, and "3y" stays unstaged. r.git returns
        // output without its final newline, as the comparisons in this class show, hence the
        // appended "\n".
        assertEquals("1x\n2\n3\n", r.git("show", ":a.txt") + "\n")
        val staged = r.cli.patchDocument(r.file("a.txt"), staged = true)
        // Applying every change of the staged document takes the selection back out of the index,
        // which returns to the committed content.
        assertTrue(r.cli.applySelection(staged, staged.changes).ok)
        assertEquals("1\n2\n3", r.git("show", ":a.txt"))
    }

    @Test fun commitAmendAndCommitOnly() {
        val r = repo()
        r.commit("base.txt", "x\n")
        r.write("a.txt", "a\n")
        r.write("b.txt", "b\n")
        val cli = r.cli
        cli.stage(r.file("b.txt"))
        // commitOnly commits a.txt alone even though b.txt is already staged, and it leaves b.txt
        // staged as an addition.
        assertTrue(cli.commitOnly("only a", listOf(r.file("a.txt"))).ok)
        assertEquals("a.txt", r.git("show", "--name-only", "--format=", "HEAD"))
        assertEquals('A', r.file("b.txt").index)
        assertTrue(cli.commit("rest", amend = false).ok)
        assertTrue(cli.commit("rest, amended", amend = true).ok)
        assertEquals("rest, amended", cli.lastCommitMessage())
        // The amend replaces the message without adding a commit, so the count is 3: base, "only
        // a" and "rest".
        assertEquals("3", r.git("rev-list", "--count", "HEAD"))
    }

    @Test fun branchesTagsAndCheckout() {
        val r = repo()
        val c = r.commit("a.txt", "a\n")
        val cli = r.cli
        assertTrue(cli.createBranch("feat", c).ok)
        assertTrue(cli.switchTo("feat").ok)
        assertTrue(cli.renameBranch("feat", "feature").ok)
        assertEquals("feature", r.git("branch", "--show-current"))
        assertTrue(cli.createAndSwitch("next", "main").ok)
        // Deleting feature works because HEAD is on next by this point.
        assertTrue(cli.deleteBranch("feature").ok)
        assertTrue(cli.tag("v1", c).ok)
        assertTrue(cli.checkout("v1").ok)
        // Checking out a tag detaches HEAD, so show-current prints nothing.
        assertEquals("", r.git("branch", "--show-current"))
        assertEquals(c, r.git("rev-parse", "v1"))
    }

    @Test fun mergeCherryPickRevertAndResetThroughPlans() {
        val r = repo()
        r.fork()
        r.git("switch", "-q", "other")
        val pick = r.commit("c.txt", "c\n", "to pick")
        r.git("switch", "-q", "main")
        val cli = r.cli
        val merge = cli.planOperation(OperationIntent(PreviewKind.MERGE, "other"))
        // main lacks two of other's commits, o.txt and "to pick", so the merge plan counts 2.
        assertEquals(2, merge.commits)
        assertTrue(cli.executePlan(merge).ok)
        // A merge commit has two parents, so rev-list --parents prints three ids: the commit and
        // both parents.
        assertEquals(3, r.git("rev-list", "--parents", "-n", "1", "HEAD").split(' ').size)
        // HEAD^1 is the merge's first parent, main's own tip, so the merge is undone before the
        // cherry-pick.
        r.git("reset", "-q", "--hard", "HEAD^1")
        assertTrue(cli.executePlan(cli.planOperation(OperationIntent(PreviewKind.CHERRY_PICK, pick))).ok)
        assertEquals("c\n", r.read("c.txt"))
        assertTrue(cli.revert(GitRepo.open(r.dir).use { it.commit(r.head()) }).ok)
        // HEAD is the cherry-picked commit, so reverting it removes c.txt again.
        assertFalse(r.dir.resolve("c.txt").exists())
        r.write("b.txt", "dirty\n")
        val reset = cli.planOperation(OperationIntent(PreviewKind.RESET, "HEAD~2", mode = ResetMode.HARD))
        // HEAD~2 skips the revert and the pick and lands on main's b.txt commit. A hard reset
        // would lose the dirty b.txt, so the plan lists it as discarded.
        assertEquals(listOf("b.txt"), reset.discarded)
        assertTrue(cli.executePlan(reset).ok)
        assertEquals("b\n", r.read("b.txt"))
    }

    @Test fun rebaseThroughPlan() {
        requireGit(2, 45)
        val r = repo()
        val other = r.fork()
        val plan = r.cli.planOperation(OperationIntent(PreviewKind.REBASE, "other"))
        // Only main's b.txt commit is missing from other, so the plan rebases 1 commit.
        assertEquals(1, plan.commits)
        assertTrue(r.cli.executePlan(plan).ok)
        // After the rebase, that commit sits directly on top of other's tip.
        assertEquals(other, r.git("rev-parse", "HEAD~1"))
    }

    @Test fun interactiveRebase() {
        requireGit(2, 45)
        val r = repo()
        val base = r.commit("a.txt", "1\n")
        r.commit("a.txt", "2\n", "two")
        r.commit("a.txt", "3\n", "three")
        val range = r.cli.interactiveRange(base)
        assertEquals(listOf("two", "three"), range.commits.map { it.shortMessage })
        // The first commit is reworded to "second" and the second is squashed into it.
        val plan = range.copy(edits = listOf(range.edits[0].copy(action = RebaseAction.REWORD, message = "second"),
            range.edits[1].copy(action = RebaseAction.SQUASH)))
        val intent = OperationIntent(PreviewKind.REBASE, base, interactive = plan)
        assertTrue(r.cli.executePlan(r.cli.planOperation(intent)).ok)
        // The squash joins the two messages with a blank line. That leaves 2 commits: base and the
        // combined commit.
        assertEquals("second\n\nthree", r.git("log", "-1", "--format=%B"))
        assertEquals("2", r.git("rev-list", "--count", "HEAD"))
    }

    @Test fun mergeConflictAbortAndCherryPickContinue() {
        val r = diverged("a.txt", "ours\n", "theirs\n")
        val cli = r.cli
        val merged = cli.executePlan(cli.planOperation(OperationIntent(PreviewKind.MERGE, "other")))
        assertEquals(GitFailure.CONFLICT, merged.failure)
        assertEquals(GitOperation.MERGE, cli.currentOperation())
        assertTrue(cli.abortOperation().ok)
        assertNull(cli.currentOperation())
        // After the abort, the cherry-pick of other's tip hits the same a.txt conflict.
        val picked = cli.executePlan(cli.planOperation(OperationIntent(PreviewKind.CHERRY_PICK, "other")))
        assertEquals(GitFailure.CONFLICT, picked.failure)
        assertTrue(cli.resolveFile("a.txt", "both\n").ok)
        assertTrue(cli.continueOperation().ok)
        assertNull(cli.currentOperation())
        // After continue, the new commit keeps the subject of the picked commit.
        assertEquals("theirs", r.git("log", "-1", "--format=%s"))
    }

    @Test fun rebaseSkipAndKeepEmpty() {
        requireGit(2, 45)
        // main's "o only" becomes empty on top of other, which added o.txt too.
        val r = diverged("a.txt", "ours\n", "theirs\n")
        // main gets a commit adding o.txt, and other adds p.txt and the same o.txt content in one
        // commit.
        r.commit("o.txt", "o\n", "o only")
        r.git("switch", "-q", "other")
        r.write("p.txt", "p\n")
        r.git("add", "p.txt")
        r.commit("o.txt", "o\n", "o and p")
        r.git("switch", "-q", "main")
        val cli = r.cli
        // main's first commit, "ours", conflicts with other's change to a.txt.
        assertEquals(GitFailure.CONFLICT, cli.rebase("other").failure)
        // Skipping "ours" moves on to "o only", which adds nothing on top of other and pauses the
        // rebase.
        assertEquals(GitFailure.PAUSED, cli.rebaseStep("--skip").failure)
        assertTrue(cli.rebaseProgress()!!.canKeepEmpty)
        assertTrue(cli.keepEmptyRebaseCommit().ok)
        assertNull(cli.currentOperation())
        // The empty commit is kept on top of other's tip, and the log lists the newest commit
        // first.
        assertEquals(listOf("o only", "o and p"), r.git("log", "-2", "--format=%s").lines())
    }

    @Test fun stashJobs() {
        val r = repo()
        r.commit("a.txt", "a\n")
        r.write("a.txt", "changed\n")
        r.write("u.txt", "untracked\n")
        val cli = r.cli
        assertTrue(cli.stash("wip").ok)
        val entry = cli.stashList().single()
        assertEquals("wip", entry.message)
        // The stash includes the untracked file, reported as an 'A' with the untracked flag.
        assertEquals(listOf(StashFile("a.txt", 'M'), StashFile("u.txt", 'A', untracked = true)), cli.stashFiles(entry))
        assertTrue("+untracked" in cli.stashDiff(entry, cli.stashFiles(entry)[1]))
        assertTrue(cli.applyStash(entry).ok)
        // Applying keeps the entry, while popping it below removes the entry and restores a.txt.
        assertEquals(1, cli.stashList().size)
        assertTrue(cli.discard(cli.status()).ok)
        assertTrue(cli.popStash(entry).ok)
        assertEquals("changed\n", r.read("a.txt"))
        // The popped changes are stashed again, so there is exactly one entry for dropStash to
        // remove.
        cli.stash("")
        assertTrue(cli.dropStash(cli.stashList().single()).ok)
        assertEquals(emptyList(), cli.stashList())
    }

    @Test fun cloneFetchPullPushAndForcePush() {
        val remote = TestRepo(tmp.resolve("remote.git"), bare = true)
        val a = repo("a")
        a.commit("a.txt", "1\n")
        a.git("remote", "add", "origin", remote.dir.path)
        assertTrue(a.cli.push().ok)
        // The clone goes into tmp/b, the directory that the next TestRepo wraps.
        assertTrue(GitCli(tmp).clone(remote.dir.path, "b").ok)
        val b = TestRepo(tmp.resolve("b"))
        a.commit("a.txt", "2\n")
        assertTrue(a.cli.pushBranch("main").ok)
        assertTrue(b.cli.fetch("origin").ok)
        // savedPull must be non-null for the fresh clone, and the pull brings b to the same commit
        // as a.
        assertTrue(b.cli.pull(b.cli.savedPull()!!).ok)
        assertEquals(a.head(), b.head())
        b.git("commit", "-q", "--amend", "-m", "rewritten")
        // Amending rewrites b's tip, so a normal push to main is not a fast-forward and is
        // rejected.
        assertEquals(GitFailure.REJECTED, b.cli.push().failure)
        // prepareBranchForcePush returns the lease that pushBranch then uses to replace the remote
        // branch; a null result fails the test.
        val lease = assertNotNull(b.cli.prepareBranchForcePush("main"))
        assertTrue(b.cli.pushBranch(lease).ok)
        assertEquals(b.head(), remote.git("rev-parse", "main"))
    }

    @Test fun conflictSourcesAndResolution() {
        val r = repo()
        r.commit("a.txt", "base\n")
        r.commit("b.txt", "base\n")
        r.git("switch", "-q", "-c", "other")
        r.write("a.txt", "theirs\n")
        r.write("b.txt", "theirs b\n")
        r.git("commit", "-qam", "theirs")
        r.git("switch", "-q", "main")
        r.write("a.txt", "ours\n")
        r.write("b.txt", "ours b\n")
        r.git("commit", "-qam", "ours")
        val cli = r.cli
        assertEquals(GitFailure.CONFLICT, cli.merge("other").failure)
        val sources = cli.conflictSources("a.txt")
        // The three sources are the contents of the common ancestor and of each branch, in that
        // order.
        assertEquals(listOf("base\n", "ours\n", "theirs\n"), listOf(sources.base, sources.ours, sources.theirs))
        assertTrue(sources.textSupported)
        // Choosing BOTH for the single block at index 0 keeps ours before theirs, giving
        // "ours\ntheirs\n".
        val text = resolveConflict(assertNotNull(parseConflict(sources.working!!)), mapOf(0 to Choice.BOTH))
        // A signature that does not match the current conflict is refused with GitFailure.OTHER,
        // and the file is not written.
        assertEquals(GitFailure.OTHER, cli.resolveFile("a.txt", text, "stale").failure)
        assertTrue(cli.resolveFile("a.txt", text, sources.signature).ok)
        assertEquals("ours\ntheirs\n", r.read("a.txt"))
        // ours = false takes the whole of other's side of b.txt.
        assertTrue(cli.resolveWhole("b.txt", ours = false, cli.conflictSources("b.txt").signature).ok)
        assertEquals("theirs b\n", r.read("b.txt"))
        assertTrue(cli.status().none { it.conflicted })
    }

    @Test fun blameAndTrace() {
        val r = repo()
        val first = r.commit("a.txt", "a\nb\nc\n")
        val second = r.commit("a.txt", "a\nB\nc\n")
        GitRepo.open(r.dir).use { repo ->
            val lines = repo.blame(second, "a.txt")
            assertEquals(listOf(first, second, first), lines.map { it.commitId })
            val previous = repo.tracePrevious(lines[1])
            assertEquals(TraceLocation(first, "a.txt", 2, 2), previous.location)
            assertNull(repo.tracePrevious(lines[0]).location)
        }
    }

    @Test fun insights() {
        val r = repo()
        r.commit("a.txt", "1\n")
        r.commit("b.txt", "1\n")
        r.commit("a.txt", "2\n")
        // Every commit falls on or after yesterday, so all three are counted.
        val insights = collectInsights(r.dir, LocalDate.now().minusDays(1))
        assertEquals(3L, insights.commits)
        assertEquals(listOf(ContributorActivity("Tester", "tester@example.com", 3)), insights.contributors)
        // The files are ordered by how many commits touched them: a.txt twice, b.txt once.
        assertEquals(listOf(FileActivity("a.txt", 2), FileActivity("b.txt", 1)), insights.files)
        assertEquals(3L, insights.days.values.sum())
    }

    @Test fun reflog() {
        val r = repo()
        r.commit("a.txt", "1\n")
        val second = r.commit("a.txt", "2\n")
        GitRepo.open(r.dir).use { repo ->
            assertEquals(listOf("HEAD", "refs/heads/main"), loadReferences(repo))
            // A limit of 1 returns only the newest entry, the second commit, and hasMore reports
            // the older one.
            val page = repo.reflog("HEAD", limit = 1)
            assertTrue(page.hasMore)
            assertEquals(second, page.entries.single().newId)
            // The entry's time must be less than 600,000 ms old, which checks that it is read as
            // epoch milliseconds.
            assertTrue(System.currentTimeMillis() - page.entries.single().time in 0..600_000)
        }
    }

    @Test fun worktreesAddAndRemove() {
        val r = repo()
        r.commit("a.txt", "1\n")
        val path = tmp.resolve("wt").path
        assertTrue(r.cli.addWorktree(path, "wt").ok)
        // worktrees also lists the main working tree, and the added one is the only one that is
        // not main.
        val added = r.cli.worktrees().single { !it.main }
        assertEquals("refs/heads/wt", added.branch)
        assertTrue(r.cli.removeWorktree(added).ok)
        // After removal, only the main working tree is left.
        assertEquals(1, r.cli.worktrees().size)
    }

    @Test fun submodulesListAndUpdate() {
        val sub = repo("sub")
        val old = sub.commit("s.txt", "1\n")
        val new = sub.commit("s.txt", "2\n")
        val r = repo()
        r.commit("a.txt", "1\n")
        // The -c option lets git add a submodule from a local path, which its default
        // file-protocol policy refuses.
        r.git("-c", "protocol.file.allow=always", "submodule", "add", "-q", sub.dir.path, "mod")
        r.git("-C", "mod", "checkout", "-q", old)
        r.git("add", "mod")
        r.git("commit", "-q", "-m", "add submodule")
        // The superproject records old, but the submodule now has new checked out, so the two
        // differ.
        r.git("-C", "mod", "checkout", "-q", new)
        val listed = r.cli.submodules().single()
        assertEquals(SubmoduleInfo("mod", sub.dir.path, new, old, false, null, true), listed)
        assertTrue(r.cli.updateSubmodule(listed).ok)
        // Updating checks the submodule out at the recorded commit again, so its head is old.
        assertEquals(old, r.cli.submodules().single().head)
    }

    @Test fun teachingCapture() {
        val r = repo()
        r.write("a.txt", "a\n")
        val result = Teaching.capture(true) { r.cli.stage(r.file("a.txt")).also { r.cli.commit("first", false) } }
        assertTrue(result.ok)
        // Both commands are recorded in the order they ran, with the path passed as a literal
        // pathspec.
        assertEquals(listOf("git add -- ':(literal)a.txt'", "git commit -m first"), result.lessons.map { it.command })
        // With capture off, the commit still runs, but no lessons are recorded.
        assertEquals(emptyList(), Teaching.capture(false) { r.cli.commit("x", true) }.lessons)
    }
}
