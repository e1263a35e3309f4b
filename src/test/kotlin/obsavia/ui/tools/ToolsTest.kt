/*
 * Runs the tools views through Compose UI tests: the files tree, the branch comparison, reflog
 * recovery, insights, the pull dialog and the interactive rebase dialog. Each test creates its own
 * repository in a fresh temporary directory, renders one view at a fixed size, and waits with
 * waitFor for exact text before each interaction. Git work that a view hands to its run callbacks
 * is executed at once on the test repository's cli, so the test can check the repository's state
 * straight after a click. Dialog and preview callbacks store their arguments so the test can
 * assert on them or confirm them by hand.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.git.CompareRequest
import obsavia.git.GitRepo
import obsavia.git.OperationIntent
import obsavia.git.PullSettings
import obsavia.git.PullStrategy
import obsavia.git.RebaseAction
import obsavia.git.ResetMode
import obsavia.git.TestRepo
import obsavia.git.requireGit
import obsavia.git.runInteractiveCommands
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.Settings
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ToolsTest {
    /**
     * Each call creates a new temporary directory through Files.createTempDirectory.
     */
    private fun repo() = TestRepo(Files.createTempDirectory("tools").toFile())
    /**
     * Every view is rendered at the same 1400 × 800 dp size.
     */
    private val size = Modifier.size(1400.dp, 800.dp)

    /**
     * Matches whole text, not substrings; a null count waits for at least one match, and a number
     * waits for exactly that many.
     */
    private fun ComposeUiTest.waitFor(text: String, count: Int? = null) = waitUntil(timeoutMillis = 10_000) {
        onAllNodesWithText(text).fetchSemanticsNodes().size.let { if (count == null) it > 0 else it == count }
    }

    /** The files view on [r], running its git work at once; failures are collected. */
    private fun ComposeUiTest.files(r: TestRepo, start: String = ""): MutableList<String> {
        // Collects the titles the view passes to its error callback, so tests can assert on
        // reported problems.
        val failures = mutableListOf<String>()
        setContent {
            // Runs each operation on r.cli at once and reports whether it succeeded to the view's
            // completion callback.
            FilesView(
                r.cli, r.dir, 0, {}, {}, { title, _ -> failures += title }, size,
                onRun = { _, _, op, done -> done(op(r.cli).ok) }, onSuccess = {}, start = start,
            )
        }
        return failures
    }

    @Test fun `files tree shows status, filters, shows ignored and ignores`() = runComposeUiTest {
        val r = repo()
        // The three changes are the modified src/a.txt, the untracked new.txt and the untracked
        // .gitignore, while build/out.bin stays hidden as ignored.
        r.commit("src/a.txt", "1\n"); r.write("src/a.txt", "2\n"); r.write("new.txt", "n\n")
        r.write(".gitignore", "build/\n"); r.write("build/out.bin", "x")
        // Settings is global, so the previous value is saved here and restored at the end of the
        // test.
        val before = Settings.showIgnoredFiles
        Settings.updateShowIgnoredFiles(false)
        files(r, start = "src/a.txt")
        waitFor("a.txt")
        onNodeWithText("3 changed files").assertExists()
        onAllNodesWithText("Modified").assertCountEquals(2) // header and src/a.txt
        onAllNodesWithText("Untracked").assertCountEquals(2)
        onNodeWithText("build").assertDoesNotExist()
        onNodeWithText("Show ignored").performClick()
        waitFor("build"); onNodeWithText("Ignored").assertExists()

        // The filter is the only text field; "new" leaves just new.txt matching.
        onNode(hasSetTextAction()).performTextInput("new")
        waitFor("1 match"); onNodeWithText("a.txt").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextClearance()
        waitFor("a.txt")

        onNodeWithText("new.txt").performMouseInput { rightClick() }
        onNodeWithText("Ignore: add to .gitignore").performClick()
        // The entry is written with a leading slash, anchoring it to the repository root.
        assertTrue("/new.txt" in r.read(".gitignore"))
        // With new.txt ignored, only src/a.txt and .gitignore remain as changes.
        waitFor("2 changed files")
        // The status arrives before the tree is reread against it, so wait for the tree itself.
        waitFor("Ignored", 2)
        Settings.updateShowIgnoredFiles(before)
    }

    @Test fun `ignoring a folder with tracked files asks first`() = runComposeUiTest {
        val r = repo()
        r.commit("src/a.txt", "1\n")
        files(r)
        waitFor("src")
        onNodeWithText("src").performMouseInput { rightClick() }
        onNodeWithText("Ignore: add to .gitignore").performClick()
        waitFor("Ignore folder")
        // src holds one tracked file, hence the count of 1 in the prompt.
        onNodeWithText("Also stop tracking these 1 file (keep local copies)").assertExists()
        onNodeWithText("Ignore").performClick()
        waitUntil(timeoutMillis = 10_000) { r.dir.resolve(".gitignore").isFile }
        // A folder entry gets both a leading slash and a trailing slash.
        assertEquals("/src/\n", r.read(".gitignore"))
    }

    @Test fun `keys fold folders, move to the parent and report a deleted file`() = runComposeUiTest {
        val r = repo()
        // Deleting the committed file in the work tree makes it show as Deleted.
        r.commit("src/a.txt", "1\n"); r.dir.resolve("src/a.txt").delete()
        val failures = files(r)
        waitFor("src")
        onNodeWithText("src").performClick()
        waitFor("src", 2) // the row and the footer's selected path
        // The first Right unfolds src, and the second moves the selection onto a.txt, so the
        // footer shows src/a.txt.
        onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        waitFor("a.txt"); onNodeWithText("Deleted").assertExists()
        onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        waitFor("src/a.txt")
        // Opening a deleted file reports the failure through the error callback instead of opening
        // it.
        onRoot().performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 10_000) { failures.isNotEmpty() }
        assertEquals(listOf("a.txt was deleted"), failures)
        // Two Left presses take the selection back up to src and fold it, so no a.txt node
        // remains.
        onRoot().performKeyInput { pressKey(Key.DirectionLeft); pressKey(Key.DirectionLeft) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("a.txt").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun `compare two branches lists each side and diffs the files`() = runComposeUiTest {
        val r = repo()
        r.commit("a.txt", "base\n")
        r.git("switch", "-q", "-c", "feature"); r.commit("f.txt", "feature line\n", "feature work")
        r.git("switch", "-q", "main"); r.commit("m.txt", "1\n", "main one"); r.commit("m.txt", "2\n", "main two")
        setContent { ComparisonView(r.dir, CompareRequest("HEAD", "refs/heads/feature", "main", "feature"), emptyList(), {}, {}, {}, size) }
        waitFor("feature work"); waitFor("main two")
        // Since their common ancestor, feature has one commit and main has two.
        onNodeWithText(" · 1 commit").assertExists()
        onNodeWithText(" · 2 commits").assertExists()
        // From the common ancestor only the feature's own file differs; endpoints add main's.
        waitFor("1 file"); onNodeWithText("f.txt").assertExists()
        // The diff of f.txt is shown without any click.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("feature line", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Endpoints").performClick()
        // Comparing the two tips also includes main's m.txt, giving two files.
        waitFor("2 files"); onNodeWithText("m.txt").assertExists()
    }

    @Test fun `reflog recovery creates a branch at the entry`() = runComposeUiTest {
        val r = repo()
        val first = r.commit("a.txt", "1\n", "first")
        val second = r.commit("a.txt", "2\n", "second")
        // The hard reset leaves "second" reachable only through the reflog.
        r.git("reset", "-q", "--hard", first)
        var asked: DialogSpec? = null
        // ask only captures the dialog spec, so the test confirms it below with a branch name of
        // its choice.
        val actions = GitActions(ask = { asked = it }, run = { _, _, op -> r.cli.op() }, copy = {})
        GitRepo.open(r.dir).use { git ->
            setContent { ReflogView(git, actions, {}, size, busy = false) }
            waitFor("reset: moving to $first")
            onNodeWithText("reset: moving to $first").performClick()
            onNodeWithText("Recover before").performClick()
            asked!!.onConfirm("rescue", ResetMode.MIXED)
            // The reset entry's "before" side is "second", so the new branch points there.
            assertEquals(second, r.git("rev-parse", "rescue"))
            // The first entry has no before: its all-zero id can't be recovered.
            onNodeWithText("commit (initial): first").performClick()
            onNodeWithText("Recover before").assertIsNotEnabled()
            onNodeWithText("Recover after").assertIsEnabled()
        }
    }

    @Test fun `insights count a known history within the period`() = runComposeUiTest {
        val r = repo()
        r.write("a.txt", "0\n"); r.git("add", "-A")
        // Dated 100 days back, so the 30-day period leaves this commit out.
        r.git("commit", "-q", "-m", "old", "--date=${LocalDate.now().minusDays(100)}T12:00:00")
        r.write("a.txt", "1\n"); r.write("b.txt", "1\n"); r.git("add", "-A"); r.git("commit", "-q", "-m", "both")
        r.write("b.txt", "2\n"); r.git("add", "-A")
        // Committing under a different user name makes the second contributor.
        r.git("-c", "user.name=Other", "-c", "user.email=other@example.com", "commit", "-q", "-m", "other")
        setContent { InsightsView(r.dir, size) }
        waitFor("3 commits · 2 contributors")
        // a.txt and b.txt are the only files touched.
        onNodeWithText("Files (2)").assertExists()
        onNodeWithText("Other").assertExists()
        onNodeWithText("30 days").performClick()
        waitFor("2 commits · 2 contributors")
        onNodeWithText("All").performClick()
        waitFor("3 commits · 2 contributors")
    }

    @Test fun `pull dialog offers the upstream and pulls with the chosen strategy`() = runComposeUiTest {
        // A bare repository serves as origin; push -u makes origin/main the upstream of main.
        val remote = TestRepo(Files.createTempDirectory("tools").toFile(), bare = true)
        val r = repo()
        r.commit("a.txt", "1\n")
        r.git("remote", "add", "origin", remote.dir.path); r.git("push", "-q", "-u", "origin", "main")
        var pulled: PullSettings? = null
        setContent { PullDialog(r.cli, busy = false, onDismiss = {}, onFetch = {}, onPull = { pulled = it }) }
        waitFor("Remote: origin")
        // main already has an upstream from push -u, so the upstream note is expected to be
        // absent.
        onNodeWithText("This selection becomes the current branch’s upstream.").assertDoesNotExist()
        onNodeWithText("Rebase").performClick()
        onNodeWithText("Pull").performClick()
        // expectedHead is taken from the result itself, because its exact value is known only at
        // run time; its form is checked on the next line.
        assertEquals(PullSettings(PullStrategy.REBASE, "origin", "main", false, pulled?.expectedHead, "main"), pulled)
        assertTrue(pulled!!.expectedHead!!.startsWith("ref: refs/heads/main|"))
    }

    @Test fun `interactive rebase rewords, squashes and drops`() = runComposeUiTest {
        val r = repo()
        val base = r.commit("a.txt", "0\n", "base")
        r.commit("a.txt", "1\n", "one"); r.commit("b.txt", "2\n", "two"); r.commit("c.txt", "3\n", "three")
        var intent: OperationIntent? = null
        setContent { InteractiveRebaseDialog(r.cli, base, busy = false, onDismiss = {}, onPreview = { intent = it }) }
        // One pick row for each of the three commits after base.
        waitFor("pick", 3)
        // Squash needs a kept commit before it, so it is refused on the first row.
        onAllNodesWithText("pick")[0].performClick(); onNodeWithText("squash").performClick()
        waitFor("Squash and fixup need a preceding kept commit")
        onNodeWithText("Preview…").assertIsNotEnabled()
        // Replaces the refused squash on the first row with reword, which brings up the message
        // field.
        onNodeWithText("squash").performClick(); onNodeWithText("reword").performClick()
        onNode(hasSetTextAction()).performTextReplacement("one, reworded")
        // With the first row no longer a pick, index 0 moves to "two" (squash) and then to "three"
        // (drop), giving REWORD, SQUASH, DROP in that order.
        onAllNodesWithText("pick")[0].performClick(); onNodeWithText("squash").performClick()
        onAllNodesWithText("pick")[0].performClick(); onNodeWithText("drop").performClick()
        onNodeWithText("Preview…").performClick()
        val plan = intent!!.interactive!!
        assertEquals(listOf(RebaseAction.REWORD, RebaseAction.SQUASH, RebaseAction.DROP), plan.edits.map { it.action })
        assertEquals(base, intent!!.target)
        requireGit(2, 45)
        assertEquals(0, r.cli.runInteractiveCommands(plan).exitCode)
        // "two" is squashed into the reworded "one", so its message follows the new one.
        assertEquals("one, reworded\n\ntwo", r.git("log", "-1", "--format=%B"))
        assertEquals(base, r.git("rev-parse", "HEAD~1"))
        // Dropping "three" removes c.txt, and HEAD~1 being base shows that a single commit remains
        // on top.
        assertTrue(!r.dir.resolve("c.txt").exists())
    }
}
