/*
 * Checks the rules behind the history view. Plain inputs cover relative time labels, commit
 * filtering, commit marks, branch sync details, dragging one branch onto another and detail sheet
 * sizing. Real repositories cover changed-file loading and the worktree menu group. The repository
 * tests build a TestRepo inside a temporary directory that JUnit provides for each test.
 */
package obsavia.ui.history

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.GitRepo
import obsavia.git.PreviewKind
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.git.ResetMode
import obsavia.git.TestRepo
import obsavia.git.WorktreeInfo
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.MenuItem
import java.io.File
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The rules the history view rests on. */
class HistoryRulesTest {
    /**
     * JUnit injects a fresh directory for each test.
     */
    @TempDir lateinit var tmp: File

    private val main = RefLabel("main", RefKind.BRANCH, isCurrent = true)
    private val feature = RefLabel("feature", RefKind.BRANCH)
    private val remote = RefLabel("origin/main", RefKind.REMOTE)

    @Test fun relativeTimeCountsMinutesHoursThenCalendarDays() {
        // Times are in epoch seconds, so 86_400 is one day.
        val now = 1_700_000_000L
        // A future time, or anything under a minute old, reads "just now". Whole minutes and then
        // hours come next. One day back reads "yesterday", three days read "3d ago", and sixty
        // days back falls to a date in the given zone.
        assertEquals(
            listOf("just now", "just now", "2m ago", "2h ago", "yesterday", "3d ago", "2023-09-15"),
            listOf(now + 100, now - 59, now - 120, now - 7_200, now - 86_400, now - 3 * 86_400, now - 60 * 86_400)
                .map { relativeTime(it, now, ZoneOffset.UTC) },
        )
    }

    @Test fun theLoadedListIsFilteredByTheBackgroundSearchRule() {
        val commits = listOf(
            CommitInfo("abc123", emptyList(), "Fix login", "Fix login\n\nneedle in the body", "Ann", "needle@x", 0, emptyList()),
            CommitInfo("def456", emptyList(), "Other", "Other", "Bob", "b@x", 0, listOf(feature)),
        )
        // Body and e-mail don't match, as in GitRepo.searchCommits; message, author, id prefix and refs do.
        assertEquals(emptyList(), obsavia.filterCommits(commits, "needle"))
        // The query is trimmed and matched without regard to case.
        assertEquals(listOf(0), obsavia.filterCommits(commits, " LOGIN "))
        // A prefix of a ref name matches.
        assertEquals(listOf(1), obsavia.filterCommits(commits, "feat"))
        // An empty query keeps every index.
        assertEquals(listOf(0, 1), obsavia.filterCommits(commits, ""))
    }

    @Test fun commitMarksNameMergesAndBodiesButNotStashes() {
        // Builds a commit with the given number of parents; its subject is the first line of the
        // message.
        fun commit(message: String, parents: Int, refs: List<RefLabel> = emptyList()) =
            CommitInfo("c", List(parents) { "p$it" }, message.lines().first(), message, "a", "e", 0, refs)
        // Two parents and a real body give both marks.
        assertEquals(listOf("Merge", "Has body"), commitMarks(commit("Fix\n\nDetails", 2)))
        // A body made only of blank lines does not count as a body.
        assertEquals(emptyList(), commitMarks(commit("Fix\n\n", 1)))
        // A stash commit gets no marks, even with two parents and a body.
        assertEquals(emptyList(), commitMarks(commit("WIP\n\nbody", 2, listOf(RefLabel("stash@{0}", RefKind.STASH)))))
    }

    @Test fun branchDetailShowsSyncInMonoAndAgeOnceStale() {
        val day = 86_400L
        // With the first BranchSync field null, the detail is empty and neither mono nor stale.
        assertEquals(BranchDetail("", false, false), branchDetail(GitRepo.BranchSync(null, 3, 10 * day), 12 * day))
        // Both leading fields known and a commit two days old give a mono text that is not stale.
        val fresh = branchDetail(GitRepo.BranchSync(2, 1, 10 * day), 12 * day)
        assertTrue(fresh.mono && !fresh.stale && fresh.text.isNotEmpty())
        // The commit is exactly STALE_DAYS days old, so it is already stale; the text ends with
        // the age, and mono is off.
        val stale = branchDetail(GitRepo.BranchSync(0, 0, day), (1 + STALE_DAYS) * day)
        assertTrue(stale.stale && !stale.mono && stale.text.endsWith("${STALE_DAYS}d ago"))
        // An unknown commit time never reads as stale.
        assertFalse(branchDetail(GitRepo.BranchSync(null, null, 0), 100 * day).stale)
    }

    @Test fun branchDropIntentRejectsSelfRemoteTargetsAndOtherKinds() {
        // Dropping a branch on itself, merging into a remote and rebasing a remote are argument
        // errors; RESET is rejected as a state error.
        assertFailsWith<IllegalArgumentException> { branchDropIntent(main, main, PreviewKind.MERGE) }
        assertFailsWith<IllegalArgumentException> { branchDropIntent(feature, remote, PreviewKind.MERGE) }
        assertFailsWith<IllegalArgumentException> { branchDropIntent(remote, main, PreviewKind.REBASE) }
        assertFailsWith<IllegalStateException> { branchDropIntent(feature, main, PreviewKind.RESET) }
        // Merging origin/main into main switches to main and targets the full remote ref.
        val merge = branchDropIntent(remote, main, PreviewKind.MERGE)
        assertEquals("refs/remotes/origin/main" to "main", merge.target to merge.switchBranch)
        // Rebasing feature onto origin/main switches to feature, with the remote as the target.
        val rebase = branchDropIntent(feature, remote, PreviewKind.REBASE)
        assertEquals("refs/remotes/origin/main" to "feature", rebase.target to rebase.switchBranch)
    }

    @Test fun dragStateDropsOnTheLastTargetUnlessBlockedOrOntoItself() {
        val drops = mutableListOf<Pair<String, String>>()
        // The callback records each drop as a pair of names.
        val state = BranchDragState(true) { s, d -> drops += s.name to d.name }
        state.targets["a"] = main to Rect(0f, 0f, 100f, 20f)
        // Targets a and b overlap on x from 50 to 100, so the point (60, 10) lies in both.
        state.targets["b"] = feature to Rect(50f, 0f, 150f, 20f)
        state.source = remote
        // The drop goes to b, the target added last: origin/main onto feature.
        state.move(Offset(60f, 10f)); state.drop()
        state.source = main
        // main dropped onto a, which is main itself, is ignored.
        state.move(Offset(10f, 10f)); state.drop()
        // A blocker spanning x 55 to 70 covers the point, so the third drop is ignored.
        state.blockers["x"] = Rect(55f, 0f, 70f, 20f)
        state.source = remote
        state.move(Offset(60f, 10f)); state.drop()
        // Only the first drop fired, and the last drop left source null.
        assertEquals(listOf("origin/main" to "feature"), drops)
        assertNull(state.source)
    }

    @Test fun sheetBoundsKeepTheMinimumWithinSmallViews() {
        // In a 100 dp view the minimum shrinks to the view height, and clamp caps any size there.
        val small = DetailSheetBounds(100.dp)
        assertEquals(100.dp, small.minimum)
        assertEquals(100.dp, small.clamp(500.dp))
        val tall = DetailSheetBounds(1000.dp)
        // A 1000 dp view defaults to 540 dp and clamps 10 dp up to 180 dp.
        assertEquals(540f, tall.default.value, 0.01f)
        assertEquals(180.dp, tall.clamp(10.dp))
    }

    @Test fun loadChangedFilesKeepsAFailureInTheResult() {
        val r = TestRepo(tmp.resolve("r"))
        // id is the root commit; the second commit changes a.txt.
        val id = r.commit("a.txt", "a\n")
        r.commit("a.txt", "b\n")
        GitRepo.open(r.dir).use { repo ->
            val head = repo.commit(r.head())
            // The index picks which parent to compare with; parent 0 of the head lists a.txt.
            assertEquals(listOf("a.txt"), loadChangedFiles(repo, head, 0).getOrThrow().map { it.path })
            // The head has only one parent, so index 1 comes back as a failed Result rather than a
            // thrown exception.
            assertTrue(loadChangedFiles(repo, head, 1).isFailure)
            // A root commit lists its files against the empty tree.
            assertEquals(1, loadChangedFiles(repo, repo.commit(id), 0).getOrThrow().size)
        }
    }

    @Test fun worktreeGroupAndCheckoutItemFollowTheTrees() {
        val r = TestRepo(tmp.resolve("repo"))
        r.commit("a.txt", "a\n")
        r.git("branch", "feature/x")
        val asked = mutableListOf<DialogSpec>()
        val actions = GitActions(ask = { asked += it }, run = { _, _, op -> r.cli.op() }, copy = {})
        // Builds a WorktreeInfo with a fixed id, in which only the path, the branch and the main
        // flag vary.
        fun tree(path: String, branch: String?, main: Boolean = false) =
            WorktreeInfo(path, "0123456789", branch, false, null, null, main)
        val here = tree(r.dir.path, "refs/heads/main", main = true)
        // A single worktree gives no group.
        assertNull(worktreeGroup(listOf(here), r.dir, actions, {}, {}, {}))
        // A second worktree whose folder does not exist is listed as "Missing" with a warning; the
        // current main one shows its branch without "refs/heads/".
        val group = worktreeGroup(listOf(here, tree(tmp.resolve("gone").path, null)), r.dir, actions, {}, {}, {})!!
        assertEquals(listOf(true to "main", false to "Missing"), group.entries.map { it.current to it.detail })
        assertTrue(group.entries[1].warning)

        // The default folder name is already taken, so the proposed path gets a -2 suffix.
        tmp.resolve("repo-feature-x").mkdirs()
        // main is already checked out in a worktree, so its item is disabled.
        assertFalse(worktreeCheckoutItem("main", false, listOf(here), r.dir, actions).enabled)
        // The action only asks for a folder through a dialog.
        worktreeCheckoutItem("feature/x", false, listOf(here), r.dir, actions).action()
        val spec = asked.single()
        assertEquals(tmp.resolve("repo-feature-x-2").canonicalPath, spec.initial)
        // Confirming with the proposed path creates the worktree through actions.run.
        spec.onConfirm(spec.initial, ResetMode.MIXED)
        assertTrue(r.git("worktree", "list").contains("repo-feature-x-2"))
    }
}
