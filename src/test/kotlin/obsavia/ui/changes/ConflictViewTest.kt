/*
 * Tests the conflict view and its parts against a real merge conflict. It covers picking a hunk
 * side and saving, taking a whole file, finishing and aborting the merge, keeping drafts per
 * conflict session, when a draft counts as dirty, and HunkPane's save rule. The caller owns the
 * per-file ConflictDraft map, so tests pass their own map to watch drafts appear and vanish. Git
 * work runs on the same thread through TempRepo.onRun.
 */
package obsavia.ui.changes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.git.Choice
import obsavia.git.GitOperation
import obsavia.git.conflictSources
import obsavia.git.parseConflict
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ConflictViewTest {
    /** main and topic both rewrite the middle line of a.txt and b.txt; main then merges topic. */
    private fun conflicted(): TempRepo = TempRepo().apply {
        write("a.txt", "top\nbase\nend\n"); write("b.txt", "b base\n"); commitAll("init")
        git("switch", "-q", "-c", "topic")
        write("a.txt", "top\ntheirs\nend\n"); write("b.txt", "b theirs\n"); commitAll("topic")
        git("switch", "-q", "main")
        write("a.txt", "top\nours\nend\n"); write("b.txt", "b ours\n"); commitAll("main")
        // The exit code is not checked, since git exits non-zero when a merge stops on conflicts.
        ProcessBuilder("git", "merge", "-q", "topic").directory(dir).start().waitFor()
        refresh()
    }

    /**
     * The repository's current operation is read when show is called and passed to the view.
     */
    private fun ComposeUiTest.show(r: TempRepo, drafts: SnapshotStateMap<String, ConflictDraft> = mutableStateMapOf()) = setContent {
        ConflictView(r.cli, r.files.value, r.cli.currentOperation(), drafts, r.onRun, { r.refresh() }, Modifier.fillMaxSize())
    }

    /**
     * Matches only a clickable node with this label, passing over plain text with the same words.
     */
    private fun ComposeUiTest.button(label: String) = onNode(hasText(label) and hasClickAction())

    @Test fun `a merge conflict resolved by a hunk choice and a whole file, then finished`() = runComposeUiTest {
        val r = conflicted()
        show(r)
        // The conflict sources load asynchronously; the save button appears once the hunks of the
        // first file are ready.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Save resolution") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first "Incoming version" button takes topic's line for the single block in a.txt.
        onAllNodes(hasText("Incoming version") and hasClickAction())[0].performClick()
        button("Save resolution").performClick()
        // Saving writes the chosen text with no conflict markers left.
        assertEquals("top\ntheirs\nend\n", r.read("a.txt"))
        // The whole-file choice for b.txt is waited for before it is clicked.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Current version · whole file")).fetchSemanticsNodes().isNotEmpty() }
        button("Current version · whole file").performClick()
        assertEquals("b ours\n", r.read("b.txt"))
        button("Finish merge").performClick()
        assertNull(r.cli.currentOperation())
        // %P lists the parent ids, so two ids show that a real merge commit was made.
        assertEquals(2, r.git("log", "-1", "--format=%P").trim().split(' ').size)
    }

    @Test fun `abort ends the merge and drops its drafts`() = runComposeUiTest {
        val r = conflicted()
        val drafts = mutableStateMapOf<String, ConflictDraft>()
        show(r, drafts)
        // Waiting for a draft to appear shows that the view made one before Abort is clicked.
        waitUntil(timeoutMillis = 10_000) { drafts.isNotEmpty() }
        button("Abort").performClick()
        assertNull(r.cli.currentOperation())
        // Abort brings back main's version of a.txt and empties the caller's draft map.
        assertEquals("top\nours\nend\n", r.read("a.txt"))
        assertTrue(drafts.isEmpty())
    }

    @Test fun `a draft is not reused in another conflict session`() = runComposeUiTest {
        val r = conflicted()
        val drafts = mutableStateMapOf<String, ConflictDraft>()
        show(r, drafts)
        waitUntil(timeoutMillis = 10_000) { drafts.isNotEmpty() }
        // The merge started again from a newer topic commit is another session, so a.txt gets a new draft.
        r.git("merge", "--abort"); r.git("switch", "-q", "topic"); r.write("c.txt", "c\n"); r.commitAll("more")
        r.git("switch", "-q", "main")
        ProcessBuilder("git", "merge", "-q", "topic").directory(r.dir).start().waitFor()
        r.refresh()
        // The map must reach two entries, so the earlier draft is not taken over by the new
        // session.
        waitUntil(timeoutMillis = 10_000) { drafts.size == 2 }
    }

    @Test fun `finishing waits until no file is conflicted`() = runComposeUiTest {
        val r = conflicted()
        show(r)
        // Both files are still conflicted, so the finish button stays disabled.
        button("Finish merge").assertIsNotEnabled()
    }

    @Test fun `a draft is dirty once a side is picked or its text edited`() {
        val r = conflicted()
        // A fresh draft built from the file's conflict sources is not dirty.
        val draft = ConflictDraft(r.cli.conflictSources("a.txt"))
        assertFalse(draft.dirty)
        // Choosing a side for block 0 is enough to make the draft dirty.
        draft.choices = mapOf(0 to Choice.OURS)
        assertTrue(draft.dirty)
        // With the choices emptied again, an edit to the text alone still makes the draft dirty.
        draft.choices = emptyMap(); draft.text += "x"
        assertTrue(draft.dirty)
    }

    @Test fun `saving needs a choice for every block, and picking a choice again clears it`() = runComposeUiTest {
        // Two conflict blocks, a/b and c/d, with the shared line "mid" between them.
        val file = parseConflict("<<<<<<< HEAD\na\n=======\nb\n>>>>>>> x\nmid\n<<<<<<< HEAD\nc\n=======\nd\n>>>>>>> x\n")!!
        var choices by mutableStateOf(emptyMap<Int, Choice>())
        var saved: String? = null
        // HunkPane keeps no choices of its own: it reports each change through the callback, reads
        // the map back, and hands the saved text to the last callback.
        setContent { HunkPane("f", file, Modifier.fillMaxSize(), true, choices, { choices = it }, "Ours", "Theirs", { saved = it }) }
        onAllNodes(hasText("Ours") and hasClickAction())[0].performClick()
        // Block 1 has no choice yet, so saving is disabled.
        button("Save resolution").assertIsNotEnabled()
        onAllNodes(hasText("Theirs") and hasClickAction())[1].performClick()
        button("Save resolution").performClick()
        // Block 0 took ours (a), block 1 took theirs (d), and the shared line is kept.
        assertEquals("a\nmid\nd\n", saved)
        // Clicking the chosen side again removes that block's choice and leaves only block 1.
        onAllNodes(hasText("Ours") and hasClickAction())[0].performClick()
        assertEquals(mapOf(1 to Choice.THEIRS), choices)
    }
}
