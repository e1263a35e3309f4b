package obsavia.ui.changes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.git.applySelection
import obsavia.ui.history.DiffMode
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PartialStageViewTest {
    @Test fun `one hunk, then one line of the other, is staged`() = runComposeUiTest {
        val r = TempRepo()
        r.write("a.txt", (1..20).joinToString("") { "line $it\n" }); r.commitAll("init")
        r.write("a.txt", (1..20).joinToString("") { if (it == 2 || it == 18) "LINE $it\n" else "line $it\n" })
        val file = r.cli.status().single()
        val revision = mutableStateOf(0)
        setContent {
            // The callback gets the diff and the selection, applies them to the index, and
            // increments revision when done.
            PartialStageView(r.cli, file, false, revision.value, DiffMode.Unified, false,
                { d, s -> r.onRun("", "", { it.applySelection(d, s) }) { revision.value++ } },
                Modifier.fillMaxSize())
        }
        val firstHunk = hasText("@@ -1,", substring = true)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(firstHunk).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(firstHunk)[0].performClick()
        // A selected hunk covers its removed line and its added line, hence "2 lines".
        onNodeWithText("Stage 2 lines").performClick()
        // The staged hunk leaves the unstaged diff, so its header disappears.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(firstHunk).fetchSemanticsNodes().isEmpty() }
        // Clicking the added line selects that line alone.
        onNode(hasText("LINE 18", substring = true)).performClick()
        onNodeWithText("Stage 1 line").performClick()
        // drop(2) removes the "---" and "+++" file header lines, which also start with - and +.
        val staged = r.git("diff", "--cached").lines().filter { it.startsWith("+") || it.startsWith("-") }.drop(2)
        assertEquals(listOf("-line 2", "+LINE 2", "+LINE 18"), staged)
    }
}
