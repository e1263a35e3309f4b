/*
 * Drives ChangesView through Compose UI tests on a TempRepo. It covers the flat and tree lists,
 * batch staging, unstaging, discarding and ignoring of ticked files, and committing, amending and
 * committing only ticked files. It then checks discardMessage text directly. The view runs git
 * through r.onRun on the same thread, so repository state can be asserted right after a click, and
 * tests call r.refresh() after changing files from outside. Settings.changesAsTree is global, so
 * each test sets it first.
 */
package obsavia.ui.changes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.ui.Settings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChangesViewTest {
    /**
     * The view gets the current status snapshot and "main" as the branch name shown on the commit
     * button; its refresh callback reloads r.files.
     */
    private fun ComposeUiTest.show(r: TempRepo) {
        setContent {
            ChangesView(r.cli, r.files.value, "main", { r.refresh() }, r.onRun, Modifier.fillMaxSize())
        }
    }

    // group 0 is the unstaged footer, 1 the staged one
    private fun ComposeUiTest.batch(group: Int, item: String) {
        // The index picks the footer's menu button. The item's text must then match exactly one
        // node, or onNodeWithText fails.
        onAllNodesWithContentDescription("Batch actions")[group].performClick()
        onNodeWithText(item).performClick()
    }

    /**
     * Types into the only text field, then clicks the node that both carries the label and is
     * clickable.
     */
    private fun ComposeUiTest.commitAs(message: String, button: String) {
        onNode(hasSetTextAction()).performTextInput(message)
        onNode(hasText(button) and hasClickAction()).performClick()
    }

    @Test fun `the list shows its changes flat and as a tree`() = runComposeUiTest {
        val r = TempRepo()
        r.write("src/lib/a.kt", "a\n"); r.write("b.txt", "b\n"); r.refresh()
        Settings.changesAsTree = false
        show(r)
        onNodeWithText("a.kt").assertExists()
        // Flat rows show the folder as src/lib without a slash. Tree rows show it as src/lib/, one
        // joined row, because src holds nothing but lib.
        onNodeWithText("src/lib").assertExists()
        onNodeWithText("src/lib/").assertDoesNotExist()
        // Changing the setting updates the view already shown; show is not called again.
        Settings.changesAsTree = true
        onNodeWithText("src/lib/").assertExists()
        onNodeWithText("a.kt").assertExists()
        // Reset so that later tests start in flat mode.
        Settings.changesAsTree = false
    }

    @Test fun `ticked files are staged, unstaged, discarded and ignored`() = runComposeUiTest {
        val r = TempRepo()
        // a.txt is committed and then changed, while new.txt stays untracked.
        r.write("a.txt", "1\n"); r.commitAll("init")
        r.write("a.txt", "2\n"); r.write("new.txt", "n\n"); r.refresh()
        Settings.changesAsTree = false
        show(r)
        onNodeWithContentDescription("Select a.txt").performClick()
        batch(0, "Stage selected")
        // Staging shows in the index column of git status.
        assertEquals('M', r.cli.status().single { it.path == "a.txt" }.index)
        onNodeWithContentDescription("Select a.txt").performClick()
        batch(1, "Unstage selected")
        // After unstaging, the change exists only in the work tree again.
        assertEquals(' ' to 'M', r.cli.status().single { it.path == "a.txt" }.let { it.index to it.worktree })
        onNodeWithContentDescription("Select a.txt").performClick()
        // The ellipsis item opens a confirmation, and the file is restored only after Discard is
        // clicked.
        batch(0, "Discard selected…")
        onNodeWithText("Discard").performClick()
        assertEquals("1\n", r.read("a.txt"))
        onNodeWithContentDescription("Select new.txt").performClick()
        batch(0, "Ignore selected: add to .gitignore")
        assertTrue("new.txt" in r.read(".gitignore"))
        // Once new.txt is ignored, the only change left is the new .gitignore itself.
        assertEquals(listOf(".gitignore"), r.cli.status().map { it.path })
    }

    @Test fun `commit, amend and commit only the ticked file`() = runComposeUiTest {
        val r = TempRepo()
        r.write("a.txt", "1\n"); r.write("b.txt", "1\n"); r.commitAll("init")
        // Only a.txt's change is staged; b.txt is unchanged.
        r.write("a.txt", "2\n"); r.git("add", "a.txt"); r.refresh()
        show(r)
        // The button label names the branch and the count of staged files.
        commitAs("first", "Commit to main · 1 file")
        assertEquals("first", r.git("log", "-1", "--format=%s").trim())
        // After the commit, status is empty.
        assertTrue(r.cli.status().isEmpty())

        // Amend on fills the editor with the last message; the button then reads the same as the toggle.
        onNode(hasText("Amend last commit") and hasClickAction()).performClick()
        // The last message loads asynchronously, so the test waits until a text field holds it.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("first") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextReplacement("amended")
        // Index 1 is the button that amends; index 0 is the toggle.
        onAllNodes(hasText("Amend last commit") and hasClickAction())[1].performClick()
        assertEquals("amended", r.git("log", "-1", "--format=%s").trim())
        // Amending replaced the commit, so HEAD still counts two commits: init and the amended
        // one.
        assertEquals("2", r.git("rev-list", "--count", "HEAD").trim())

        // a.txt is staged again, while b.txt is changed only in the work tree.
        r.write("a.txt", "3\n"); r.git("add", "a.txt"); r.write("b.txt", "2\n"); r.refresh()
        onNodeWithContentDescription("Select b.txt").performClick()
        // With b.txt ticked, the button commits just that file and leaves the staged a.txt out.
        commitAs("only b", "Commit only the 1 checked file")
        assertEquals("only b", r.git("log", "-1", "--format=%s").trim())
        assertEquals("b.txt", r.git("show", "--name-only", "--format=", "HEAD").trim())
        // a.txt's staged change survives the commit of b.txt.
        assertEquals('M', r.cli.status().single().index)
    }

    @Test fun `the discard warning names new files that will be deleted`() {
        val tracked = obsavia.git.WorkingFile("a.txt", null, ' ', 'M')
        val fresh = obsavia.git.WorkingFile("n.txt", null, '?', '?')
        // A single file is named in curly quotes, and a new file is said to be deleted rather than
        // discarded.
        assertEquals("Unstaged changes to \u201ca.txt\u201d will be permanently discarded.", discardMessage(listOf(tracked)))
        assertEquals("\u201cn.txt\u201d is a new file. It will be permanently deleted.", discardMessage(listOf(fresh)))
        // With several files, the first count covers all of them, the new one included, and a
        // second sentence counts the new files alone.
        assertEquals(
            "Unstaged changes to 2 files will be permanently discarded. 1 new file will be permanently deleted.",
            discardMessage(listOf(tracked, fresh)),
        )
    }
}
