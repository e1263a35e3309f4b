/*
 * Exercises the git layer from two sides: pure helpers that classify git's error text and parse
 * conflict markers, status lists and LFS pointers, and GitCli calls run against real repositories
 * that TestRepo builds inside the temporary folder. The repository tests first shape history with
 * the git binary, then check what GitCli reports or plans, so git must be on the PATH. Each test
 * starts from its own empty folder, which is why several can all use the name r.
 */
package obsavia.git

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The rules and error paths the git jobs rest on. */
class GitRulesTest {
    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh instance, so this folder
     * is new for every test method.
     */
    @TempDir lateinit var tmp: File

    /**
     * Checks how raw git output becomes a GitFailure: the message text picks the kind.
     * errorSummary is expected to give second for the error, fatal and hint lines, with its prefix
     * stripped, and plain when only a hint follows. An execution marked uncertain counts as
     * UNKNOWN and fails requireSuccess even with exit code 0.
     */
    @Test fun failureClassification() {
        assertEquals(GitFailure.NOT_MERGED, classifyFailure("error: the branch 'x' is not fully merged"))
        assertEquals(GitFailure.CONFLICT, classifyFailure("CONFLICT (content): Merge conflict in a.txt"))
        assertEquals(GitFailure.REJECTED, classifyFailure(" ! [rejected] main -> main (fetch first)"))
        assertEquals(GitFailure.AUTH, classifyFailure("fatal: could not read Username for 'https://h': terminal prompts disabled"))
        assertEquals(GitFailure.OTHER, classifyFailure("fatal: something else"))
        assertEquals("second", errorSummary("error: first\nfatal: second\nhint: try again"))
        assertEquals("plain", errorSummary("plain\nhint: ignored"))
        assertEquals(GitFailure.UNKNOWN, GitExecution(0, ByteArray(0), ByteArray(0), uncertain = true).result().failure)
        // Stdout and stderr are joined with one newline and their trailing newlines dropped: out
        // plus newline and err plus newline give out, newline, err.
        assertEquals("out\nerr", GitExecution(1, "out\n".toByteArray(), "err\n".toByteArray()).result().output)
        assertFailsWith<IllegalStateException> { GitExecution(0, ByteArray(0), ByteArray(0), uncertain = true).requireSuccess() }
        // Builds a branch side holding a commit that main lacks, so a plain delete must report
        // NOT_MERGED and only the forced delete succeeds.
        val r = TestRepo(tmp.resolve("r"))
        r.commit("a.txt", "a\n")
        r.git("switch", "-q", "-c", "side")
        r.commit("b.txt", "b\n")
        r.git("switch", "-q", "main")
        assertEquals(GitFailure.NOT_MERGED, r.cli.deleteBranch("side").failure)
        assertTrue(r.cli.deleteBranch("side", force = true).ok)
        // This repository has no remote, so pushing a missing branch and fetching from an unknown
        // remote both land in OTHER.
        assertEquals(GitFailure.OTHER, r.cli.pushBranch("missing").failure)
        assertEquals(GitFailure.OTHER, r.cli.fetch("nowhere").failure)
    }

    /**
     * The first hunk uses eight-character markers with CRLF endings and a base section, and the
     * second uses seven-character markers with LF. Lines are split on LF, so CRLF lines keep their
     * CR, as o becomes o plus CR. The labels reported are A and B, taken from the second hunk.
     */
    @Test fun conflictParsingAndResolution() {
        val text = "top\r\n<<<<<<<< ours\r\no\r\n|||||||| base\r\nb\r\n========\r\nt\r\n>>>>>>>> theirs\r\nmid\n<<<<<<< A\nx\n=======\ny\n>>>>>>> B\n"
        val file = parseConflict(text)!!
        assertEquals(listOf("o\r"), file.hunks[0].ours)
        assertEquals(listOf("b\r"), file.hunks[0].base)
        assertEquals("A" to "B", file.oursLabel to file.theirsLabel)
        // THEIRS for hunk 0 and BOTH for hunk 1 gives top, t, mid, then x followed by y.
        assertEquals("top\r\nt\r\nmid\nx\ny\n", resolveConflict(file, mapOf(0 to Choice.THEIRS, 1 to Choice.BOTH)))
        // A draft resolves only the chosen hunks: hunk 0 stays verbatim with its markers, while
        // hunk 1 with OURS becomes x.
        assertEquals(text.substringBefore("mid") + "mid\nx\n", conflictDraftText(file, mapOf(1 to Choice.OURS)))
        // A full resolution needs a choice for every hunk; leaving hunk 1 out throws.
        assertFailsWith<NoSuchElementException> { resolveConflict(file, mapOf(0 to Choice.OURS)) }
        // A marker run of another width stays content; unterminated or marker-free text is no conflict.
        assertEquals(listOf("=======", "x"), parseConflict("<<<<<<<< a\n=======\nx\n========\ny\n>>>>>>>> b")!!.hunks[0].ours)
        assertNull(parseConflict("<<<<<<< a\nx\n=======\ny\n"))
        assertNull(parseConflict("plain\ntext\n"))
        // The first argument's text gets CRLF endings only when every line of the second uses
        // CRLF; with mixed endings it comes back unchanged.
        assertEquals("a\r\nb\r\n", editedLineEndings("a\nb\n", "x\r\ny\r\n"))
        assertEquals("a\nb\n", editedLineEndings("a\nb\n", "x\r\ny\n"))
    }

    /**
     * Writes index stages 1 to 3 (base, ours, theirs) for path mod directly, giving a conflict
     * with no file content on any side. conflictSources must then report no text support and null
     * for each side, and the one submodule listed has no target.
     */
    @Test fun submoduleConflictHasSourcesWithoutText() {
        val r = TestRepo(tmp.resolve("r"))
        r.commit("a.txt", "a\n")
        val ids = listOf("1", "2", "3").map { it.repeat(40) }
        // Entries go in on stdin as mode, id, stage, tab and path; closing the stream through use
        // lets git finish reading before waitFor.
        ProcessBuilder("git", "update-index", "--index-info").directory(r.dir).start().apply {
            outputStream.use { out -> out.write(ids.mapIndexed { i, id -> "160000 $id ${i + 1}\tmod\n" }.joinToString("").toByteArray()) }
            check(waitFor() == 0)
        }
        val sources = r.cli.conflictSources("mod")
        assertFalse(sources.textSupported)
        assertEquals(listOf(null, null, null), listOf(sources.base, sources.ours, sources.theirs))
        assertNull(r.cli.submodules().single().target)
    }

    /**
     * command looks past leading -c options to find the subcommand, falls back to OTHER when none
     * follows, and counts apply --cached as INDEX.
     */
    @Test fun operationRequestsAndIntents() {
        assertEquals(OperationKind.PUSH, OperationRequest.command(listOf("-c", "a=b", "push")).kind)
        assertEquals(OperationKind.OTHER, OperationRequest.command(listOf("-c")).kind)
        assertEquals(OperationKind.INDEX, OperationRequest.command(listOf("apply", "--cached")).kind)
        // A fast-forward-only merge appends --ff-only after its fixed flags, mainline 2 becomes -m
        // 2, and a soft reset adds --soft.
        assertEquals(listOf("merge", "--no-edit", "--no-overwrite-ignore", "--no-autostash", "--ff-only", "t"),
            OperationIntent(PreviewKind.MERGE, "t", ffOnly = true).command(1))
        assertEquals(listOf("cherry-pick", "-m", "2", "t"), OperationIntent(PreviewKind.CHERRY_PICK, "t", mainline = 2).command(2))
        assertEquals(listOf("reset", "--soft", "t"), OperationIntent(PreviewKind.RESET, "t", mode = ResetMode.SOFT).command(1))
        // With switchBranch set, the REBASE request chains the switch and the rebase with the word
        // then between them.
        val switching = OperationIntent(PreviewKind.REBASE, "t", switchBranch = "b").request()
        assertEquals(OperationRequest(OperationKind.REBASE, listOf("switch", "b", "then", "rebase", "t")), switching)
    }

    /**
     * History here is base on main and one more commit on other. Merging base, already in HEAD,
     * counts zero commits; merging other ends with a GOOD fact and resolves the name other to its
     * commit id.
     */
    @Test fun operationPlans() {
        val r = TestRepo(tmp.resolve("r"))
        val base = r.commit("a.txt", "base\n")
        r.git("switch", "-q", "-c", "other")
        val theirs = r.commit("a.txt", "theirs\n")
        r.git("switch", "-q", "main")
        val cli = r.cli
        assertEquals(0, cli.planOperation(OperationIntent(PreviewKind.MERGE, base)).commits)
        val forward = cli.planOperation(OperationIntent(PreviewKind.MERGE, "other"))
        assertEquals(FactTone.GOOD, forward.facts.last().tone)
        assertEquals(theirs, forward.intent.target)
        // Once main has its own edit of a.txt, a fast-forward-only merge yields a single DANGER
        // fact and a normal merge lists a.txt as a conflict.
        r.commit("a.txt", "ours\n")
        assertEquals(FactTone.DANGER, cli.planOperation(OperationIntent(PreviewKind.MERGE, "other", ffOnly = true)).facts.single().tone)
        assertEquals(listOf("a.txt"), cli.planOperation(OperationIntent(PreviewKind.MERGE, "other")).conflicts)
        r.write("a.txt", "staged\n")
        r.git("add", "a.txt")
        val mixed = cli.planOperation(OperationIntent(PreviewKind.RESET, base))
        // One fact for the commit leaving the branch, one for the staged change.
        assertEquals(1 to 2, mixed.commits to mixed.facts.size)
        assertEquals(emptyList(), mixed.discarded)
        // With the staged change present, planning a rebase throws, and so does a merge whose
        // expectedHead no longer matches.
        assertFailsWith<IllegalStateException> { cli.planOperation(OperationIntent(PreviewKind.REBASE, "other")) }
        assertFailsWith<IllegalStateException> { cli.planOperation(OperationIntent(PreviewKind.MERGE, "other", expectedHead = "stale")) }
        // Commits the staged edit and records a merge of other that keeps main's tree, so HEAD has
        // two parents and mainline 3 is out of range.
        r.git("commit", "-qm", "staged")
        r.git("merge", "-q", "other", "-s", "ours", "-m", "merge")
        assertFailsWith<IllegalArgumentException> { cli.planOperation(OperationIntent(PreviewKind.CHERRY_PICK, "HEAD", mainline = 3)) }
        // validate rejects a plan whose only edit squashes its single commit.
        val plan = InteractiveRebasePlan(base, "h", listOf(CommitInfo(theirs, listOf(base), "s", "s", "a", "e", 0, emptyList())),
            listOf(RebaseEdit(theirs, RebaseAction.SQUASH)))
        assertFailsWith<IllegalArgumentException> { plan.validate() }
    }

    /**
     * Builds a bare remote, a clone a that pushes to it and a second clone b made by GitCli.clone,
     * then diverges them: b gets a local commit while the remote gets a newer one from a.
     */
    @Test fun pullStrategy() {
        val remote = TestRepo(tmp.resolve("remote.git"), bare = true)
        val a = TestRepo(tmp.resolve("a"))
        a.commit("a.txt", "1\n")
        a.git("remote", "add", "origin", remote.dir.path)
        a.git("push", "-q", "-u", "origin", "main")
        assertTrue(GitCli(tmp).clone(remote.dir.path, "b").ok)
        val b = TestRepo(tmp.resolve("b"))
        // A fresh clone with no saved choice defaults to MERGE and lists origin with its main
        // branch.
        val options = b.cli.pullOptions()
        assertEquals(PullStrategy.MERGE, options.strategy)
        assertEquals(mapOf("origin" to listOf("main")), options.branches)
        a.commit("a.txt", "2\n")
        a.git("push", "-q")
        b.commit("b.txt", "b\n")
        // A fast-forward-only pull can't succeed once both sides moved, yet pullOptions reports
        // FF_ONLY afterwards, so the chosen strategy is kept even when the pull fails.
        val settings = b.cli.savedPull()!!.copy(strategy = PullStrategy.FF_ONLY)
        assertFalse(b.cli.pull(settings).ok)
        assertEquals(PullStrategy.FF_ONLY, b.cli.pullOptions().strategy)
        // REBASE turns into a rebase intent aimed at a's head, the newer remote commit; an
        // expectedBranch that doesn't match makes the result fail.
        val rebase = b.cli.preparePull(settings.copy(strategy = PullStrategy.REBASE))
        assertEquals(PreviewKind.REBASE, rebase.intent?.kind)
        assertEquals(a.head(), rebase.intent?.target)
        assertFalse(b.cli.preparePull(settings.copy(expectedBranch = "gone")).result.ok)
        // An unknown value in preflight.pullstrategy reads back as MERGE.
        b.git("config", "preflight.pullstrategy", "SIDEWAYS")
        assertEquals(PullStrategy.MERGE, b.cli.pullOptions().strategy)
    }

    /**
     * In this NUL-separated status, a rename carries its old path as an extra field, so the parser
     * must take old.txt as oldPath rather than as an entry of its own. UU counts as conflicted and
     * AD doesn't, while AA and DD do.
     */
    @Test fun statusAndListParsing() {
        val files = parseStatus("R  new.txt\u0000old.txt\u0000?? u.txt\u0000UU c.txt\u0000AD x.txt\u0000")
        assertEquals(listOf("new.txt", "u.txt", "c.txt", "x.txt"), files.map { it.path })
        assertEquals("old.txt", files[0].oldPath)
        assertEquals(listOf(false, false, true, false), files.map { it.conflicted })
        assertTrue(files[1].untracked && !files[1].hasStaged)
        assertTrue(WorkingFile("p", null, 'A', 'A').conflicted && WorkingFile("p", null, 'D', 'D').conflicted)
        // Name-status output is NUL-separated too; a rename score like R100 shrinks to R, and only
        // the new path b is kept.
        assertEquals(listOf(StashFile("b", 'R'), StashFile("c", 'M')), parseNameStatus("R100\u0000a\u0000b\u0000M\u0000c\u0000"))
        // Fields split on the unit separator, yet the message keeps any later separators, giving
        // x, separator, y; the branch main comes from the WIP on main: prefix.
        val stash = parseStashList("stash@{0}\u001fabc\u001f42\u001fWIP on main: x\u001fy").single()
        assertEquals(StashEntry("stash@{0}", "abc", "x\u001fy", "main", 42), stash)
        // Records end at an empty field; only the first tree is main, and a bare locked line gives
        // an empty reason rather than null.
        val trees = parseWorktrees("worktree /a\u0000HEAD 1\u0000branch refs/heads/m\u0000\u0000worktree /b\u0000detached\u0000locked\u0000\u0000")
        assertEquals(listOf(true, false), trees.map { it.main })
        assertEquals("", trees[1].locked)
        // A trailing slash and the .git suffix are dropped from an scp-style address.
        assertEquals("repo", repoNameFromUrl("git@host:group/repo.git/"))
    }

    /**
     * Only the exact pointer form parses: CRLF endings, a leading zero in size, fields out of
     * order, an uppercase hash and a missing final newline each give null.
     */
    @Test fun lfsPointer() {
        val oid = "a".repeat(64)
        val pointer = "version https://git-lfs.github.com/spec/v1\noid sha256:$oid\nsize 12\n"
        assertEquals(LfsPointer(oid, 12), parseLfsPointer(pointer.toByteArray()))
        listOf(
            pointer.replace("\n", "\r\n"),
            pointer.replace("size 12", "size 012"),
            "version https://git-lfs.github.com/spec/v1\nsize 12\noid sha256:$oid\n",
            pointer.replace("sha256:a", "sha256:A"),
            pointer.dropLast(1),
        ).forEach { assertNull(parseLfsPointer(it.toByteArray()), it) }
    }
}
