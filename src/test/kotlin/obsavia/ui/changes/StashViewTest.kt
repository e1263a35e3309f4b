/*
 * Takes one stash through its whole life: askStash opens a dialog whose confirm creates the stash,
 * and StashView's Apply, Pop and Delete buttons then act on it. Here GitActions records each
 * dialog instead of showing it. It runs every operation at once on the repository and reloads the
 * stash list afterwards, so both the view and the asserts see the current stashes.
 */
package obsavia.ui.changes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import obsavia.git.ResetMode
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class StashViewTest {
    @Test fun `a stash is created, applied, popped and deleted`() = runComposeUiTest {
        val r = TempRepo()
        r.write("a.txt", "1\n"); r.commitAll("init"); r.write("a.txt", "2\n")
        var dialog: DialogSpec? = null
        val stashes = mutableStateOf(r.cli.stashList())
        val actions = GitActions(ask = { dialog = it }, run = { _, _, op -> op(r.cli); stashes.value = r.cli.stashList() }, copy = {})
        // askStash only opens a dialog; confirming it with a message creates the stash and puts
        // a.txt back to its committed text.
        askStash(1, actions)
        dialog!!.onConfirm("saved", ResetMode.SOFT)
        assertEquals("1\n", r.read("a.txt"))
        assertEquals(listOf("saved"), stashes.value.map { it.message })

        setContent { StashView(r.cli, stashes.value, actions, Modifier.fillMaxSize()) }
        onNodeWithText("Apply").performClick()
        // Apply brings the change back but keeps the stash.
        assertEquals("2\n" to 1, r.read("a.txt") to stashes.value.size)
        // Restores the work tree so that Pop can apply onto a clean file.
        r.git("checkout", "--", "a.txt")
        onNodeWithText("Pop").performClick()
        // Pop brings the change back and removes the stash.
        assertEquals("2\n" to 0, r.read("a.txt") to stashes.value.size)

        askStash(1, actions)
        dialog!!.onConfirm("", ResetMode.SOFT)
        // Delete asks for confirmation through a new dialog, which replaces the one recorded
        // earlier.
        onNodeWithText("Delete").performClick()
        dialog!!.onConfirm("", ResetMode.SOFT)
        // The dropped stash's change is gone, and a.txt keeps its committed text.
        assertEquals("1\n" to 0, r.read("a.txt") to stashes.value.size)
    }
}
