/*
 * Runs the commit-history composables through Compose UI tests against small git repositories
 * built in a JUnit temporary directory. Each test builds a repository, opens it as a GitRepo
 * inside use so it is closed when the test ends, and sets the composable as content. It then waits
 * for text to appear before clicking, because the lists and diffs fill in only after loading. Menu
 * and drop callbacks store what they receive in local variables, and the test then checks the
 * repository with git commands.
 */
package obsavia.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.RepoState
import obsavia.filteredCommitIds
import obsavia.git.GitRepo
import obsavia.git.PreviewKind
import obsavia.git.RefLabel
import obsavia.git.ResetMode
import obsavia.git.TestRepo
import obsavia.git.executePlan
import obsavia.git.planOperation
import obsavia.git.requireGit
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.branchMenu
import obsavia.ui.commitMenu
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The history jobs through the real composables on a temporary repository. */
@OptIn(ExperimentalTestApi::class)
class HistoryViewTest {
    /**
     * JUnit injects a fresh directory per test; sample() and the merge test place their
     * repositories under it.
     */
    @TempDir lateinit var tmp: File

    /** main: first → second → third (with a body); "feature" forks at second with its own commit. */
    private fun sample() = TestRepo(tmp.resolve("r")).apply {
        commit("a.txt", "alpha\nbeta\n", "first")
        commit("a.txt", "alpha\nbeta\ngamma\n", "second")
        // feature forks after "second" and main then gets "third", so each branch has exactly one
        // commit the other lacks.
        git("switch", "-q", "-c", "feature")
        commit("b.txt", "b\n", "feature work")
        git("switch", "-q", "main")
        // Uppercasing beta gives the diff its "BETA" line, and the extra paragraph is what the
        // list marks as "Has body".
        commit("a.txt", "alpha\nBETA\ngamma\n", "third\n\nWith a body")
    }

    /**
     * Loads only the first [first] commits from the pager, so the state can report a truncated
     * result that later pages extend through loadMore.
     */
    private fun state(repo: GitRepo, first: Int = GitRepo.PAGE_SIZE): RepoState {
        val pager = repo.openHistory()
        return RepoState.create(repo, pager.load(first), repo.repository.resolve("HEAD").name, pager)
    }

    /**
     * Counts nodes containing [text] as a substring and waits up to ten seconds for the count to
     * equal [count] exactly, so a count of 0 waits for text to disappear.
     */
    private fun ComposeUiTest.waitForText(text: String, count: Int = 1) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count }

    /** Answers every dialog with [input] and runs every operation on the repository's GitCli. */
    private fun actions(r: TestRepo, input: String) = GitActions(
        ask = { spec: DialogSpec -> spec.option?.onConfirm?.invoke(input, false) ?: spec.onConfirm(input, ResetMode.MIXED) },
        run = { _, _, op -> r.cli.op() },
        copy = {},
    )

    /**
     * Matches by label prefix and runs the item's action directly, without the menu ever being
     * rendered; it throws if no item matches.
     */
    private fun List<MenuEntry>.click(label: String) = filterIsInstance<MenuItem>().first { it.label.startsWith(label) }.action()

    @Test fun listShowsCommitsLoadsMoreAndSearchFilters() = runComposeUiTest {
        GitRepo.open(sample().dir).use { repo ->
            var st by mutableStateOf(state(repo, first = 2))
            // Held as state so that changing it recomposes filteredCommitIds with the new filter.
            val query = mutableStateOf("")
            var picked: String? = null
            setContent {
                // Each time the list nears its end while the result is still truncated, two more
                // commits are loaded, so the list starts with two commits and grows to all four.
                CommitList(st, filteredCommitIds(st, query), null, rememberLazyListState(), { picked = it.shortMessage },
                    Modifier.fillMaxSize(), onNearEnd = { if (st.result.truncated) st = st.loadMore(2) })
            }
            // A short list is near its end at once, so the next page is loaded.
            waitForText("first")
            onNodeWithText("Has body").assertExists()
            onNodeWithText("third").performClick()
            assertEquals("third", picked)
            // Filtering on "second" must remove "third" from the list while keeping "second".
            query.value = "second"
            waitForText("third", 0)
            onNodeWithText("second").assertExists()
        }
    }

    @Test fun detailShowsFilesDiffSplitHistoryBlameAndTrace() = runComposeUiTest {
        val r = sample()
        GitRepo.open(r.dir).use { repo ->
            var shownPath: String? = null
            // r.head() is "third", so the detail diffs a.txt against "second".
            setContent { CommitDetail(repo, repo.commit(r.head()), {}, Modifier.fillMaxSize(), onShowFileHistory = { shownPath = it }) }
            waitForText("BETA")
            onNodeWithText("1 file").assertExists()
            // The unified diff shows the unchanged alpha line once, and Split shows it on both
            // sides, so the count rises from 1 to 2.
            waitForText("alpha", 1)
            onNodeWithText("Split").performClick()
            waitForText("alpha", 2)
            onNodeWithText("History").performClick()
            // The file's own history reaches back to "first", which created a.txt.
            waitForText("first")
            onNodeWithText("Show this file's history", substring = true).performClick()
            assertEquals("a.txt", shownPath)
            onNodeWithText("Blame").performClick()
            waitForText("BETA")
            onNodeWithText("BETA").performClick()
            waitForText("Copy this line from parent and trace")
            onNodeWithText("Copy this line from parent and trace").performClick()
            // assertIsEnabled throws while the button is disabled, so runCatching turns it into a
            // condition that waitUntil can poll.
            waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("◀ Previous").assertIsEnabled() }.isSuccess }
        }
    }

    @Test fun switchingTheMergeParentKeepsTheSelectedFile() = runComposeUiTest {
        // main changes a.txt and side changes z.txt, so against parent 1 the merge changes z.txt
        // and m.txt, and against parent 2 it changes a.txt and m.txt.
        val r = TestRepo(tmp.resolve("m")).apply {
            commit("a.txt", "1\n"); commit("z.txt", "1\n")
            git("switch", "-q", "-c", "side"); commit("z.txt", "2\n")
            git("switch", "-q", "main"); commit("a.txt", "2\n")
            // The merge also adds m.txt, so m.txt changes against both parents.
            git("merge", "-q", "--no-commit", "side"); commit("m.txt", "m\n", "merge")
        }
        GitRepo.open(r.dir).use { repo ->
            setContent { CommitDetail(repo, repo.commit(r.head()), {}, Modifier.fillMaxSize()) }
            // Against parent 1 the files are m.txt and z.txt; m.txt comes first and is selected.
            waitForText("z.txt")
            // Two matches for m.txt show that it is selected, not only listed.
            waitForText("m.txt", 2)
            onNodeWithText("Parent 2", substring = true).performClick()
            // Against parent 2 a.txt comes first, yet m.txt stays selected (row and pane header).
            waitForText("a.txt")
            // Still two matches after the switch, so the selection followed the file name rather
            // than the row position.
            waitForText("m.txt", 2)
        }
    }

    @Test fun commitMenuAndBranchMenuReachGit() = runComposeUiTest {
        val r = sample()
        GitRepo.open(r.dir).use { repo ->
            val st = state(repo)
            var menu = emptyList<MenuEntry>()
            setContent {
                Row {
                    // All commit indices are passed with no filter, and the menu treats "main" as
                    // the current branch; its dialogs are answered with "v1".
                    CommitList(st, st.result.commits.indices.toList(), null, rememberLazyListState(), {}, Modifier.weight(1f),
                        onMenu = { c -> menu = commitMenu(c, c.id == st.headId, "main", actions(r, "v1")) })
                    // Branch-menu dialogs are answered with "renamed".
                    RefSidebar(st.result.refs, "", {}, Modifier.width(200.dp),
                        onBranchMenu = { ref -> menu = branchMenu(ref.label.name, ref.commitId, ref.label.isCurrent, "main", actions(r, "renamed")) })
                }
            }
            waitForText("first")
            // The right-click fires onMenu, which stores the menu for the click below.
            onNodeWithText("first").performMouseInput { rightClick() }
            menu.click("Add tag")
            // "first" is two commits below HEAD on main, so the tag must peel to HEAD~2.
            assertEquals(r.git("rev-parse", "HEAD~2"), r.git("rev-parse", "v1^{commit}"))
            // The chip in the list comes first, the sidebar row last.
            onAllNodesWithText("feature").onLast().performMouseInput { rightClick() }
            menu.click("Rename")
            // git branch --list prefixes names with spaces or an asterisk, which the trim removes.
            assertEquals("renamed", r.git("branch", "--list", "renamed").trim('*', ' '))
        }
    }

    @Test fun droppedBranchMergesOrRebases() = runComposeUiTest {
        val r = sample()
        GitRepo.open(r.dir).use { repo ->
            val st = state(repo)
            var dropped: Pair<RefLabel, RefLabel>? = null
            setContent {
                // Enables branch dragging and records the dragged chip and the chip it was dropped
                // on.
                CompositionLocalProvider(LocalBranchDrag provides BranchDragState(true) { s, d -> dropped = s to d }) {
                    CommitList(st, st.result.commits.indices.toList(), null, rememberLazyListState(), {}, Modifier.fillMaxSize())
                }
            }
            waitForText("feature work")
            // The chips themselves, not the rows they merge into.
            fun chip(name: String) = onNodeWithText(name, useUnmergedTree = true)
            // Half the vector from the feature chip to the main chip; two such moves from
            // feature's centre end on main's centre.
            val step = (chip("main").fetchSemanticsNode().boundsInRoot.center - chip("feature").fetchSemanticsNode().boundsInRoot.center) / 2f
            chip("feature").performMouseInput { moveTo(center); press(); moveBy(step); moveBy(step); release() }
            val (source, target) = checkNotNull(dropped)
            assertEquals("feature" to "main", source.name to target.name)
            // Merge brings the dragged branch into the target; rebase moves it onto the target.
            val merge = branchDropIntent(source, target, PreviewKind.MERGE)
            // main^2 is the merge's second parent, which is the feature tip when the merge brought
            // feature in.
            assertTrue(r.cli.executePlan(r.cli.planOperation(merge)).ok)
            assertEquals("feature work", r.git("log", "-1", "--format=%s", "main^2"))
            // Drops the merge commit so that the rebase starts from the unmerged branches.
            r.git("reset", "-q", "--hard", "HEAD~1")
            val rebase = r.cli.planOperation(branchDropIntent(source, target, PreviewKind.REBASE))
            // feature has one commit that main lacks.
            assertEquals(1, rebase.commits)
            requireGit(2, 45)
            assertTrue(r.cli.executePlan(rebase).ok)
            // After the rebase, feature's single commit sits directly on main.
            assertEquals(r.git("rev-parse", "main"), r.git("rev-parse", "feature~1"))
        }
    }

    @Test fun sheetGripResizesTheDetail() = runComposeUiTest {
        setContent {
            Box(Modifier.size(600.dp, 1000.dp)) {
                // The detail slot receives a modifier, and tagging it "sheet" lets the test
                // measure the sheet's bounds.
                CommitHistoryLayout(true, Modifier.fillMaxSize(), list = {}, detail = { Box(it.testTag("sheet")) })
            }
        }
        waitForIdle()
        val before = onNodeWithTag("sheet").fetchSemanticsNode().boundsInRoot
        onRoot().performMouseInput {
            // The grip sits just above the sheet's content.
            moveTo(Offset(before.center.x, before.top - 5.dp.toPx())); press()
            // Two 100 px upward moves total 200 px; the check below asks for more than 150 px of
            // growth.
            moveBy(Offset(0f, -100f)); moveBy(Offset(0f, -100f))
            release()
        }
        waitForIdle()
        assertTrue(onNodeWithTag("sheet").fetchSemanticsNode().boundsInRoot.height > before.height + 150f)
    }
}
