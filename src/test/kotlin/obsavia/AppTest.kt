/*
 * Runs the whole App composable headlessly with Compose UI tests against real git repositories
 * that TestRepo builds inside a JUnit temporary directory. Each test sets up repositories with git
 * commands, starts the App on one of them, and then polls for visible text, because git work
 * finishes after the click and the UI updates later. waitForText and clickEnabled hold that
 * polling with a 20-second limit. The network tests share a bare remote that remotes() creates,
 * and two tests also read and change the Settings object's recent repositories and language.
 */
package obsavia

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.FrameWindowScope
import obsavia.git.TestRepo
import obsavia.platform.AppPreferences
import obsavia.ui.AppCommand
import obsavia.ui.CommandPalette
import obsavia.ui.CommandRegistry
import obsavia.ui.Language
import obsavia.ui.ObsaViaTheme
import obsavia.ui.Settings
import obsavia.ui.shortcutCommand
import obsavia.ui.t
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** The app as main starts it: the Welcome screen, opening a repository, network operations. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * JUnit injects a fresh directory for each test, and every repository, clone and renamed
     * remote in this class lives under it.
     */
    @TempDir lateinit var tmp: File

    /** Headless tests have no window; nothing here opens a chooser that would need one. */
    private val noWindow = object : FrameWindowScope {
        // Any read of window throws this error instead of returning something unusable, so a test
        // that unexpectedly reaches a window-dependent path fails with a clear message.
        override val window: ComposeWindow get() = error("no window in tests")
    }

    /**
     * The match uses substring, so text inside a longer label, such as a banner sentence or a
     * window title, counts too. If nothing matches within 20 seconds, waitUntil throws and the
     * test fails.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [label] once it is enabled: the toolbar is disabled while a refresh reloads. */
    private fun ComposeUiTest.clickEnabled(label: String) {
        // The node must carry the label and also be enabled. onNode then requires exactly one such
        // node, so two enabled matches would fail the click.
        val node = hasText(label) and isEnabled()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        onNode(node).performClick()
    }

    /**
     * A null dir starts the App with no repository, which is the Welcome case. A non-null dir
     * opens that folder directly.
     */
    private fun ComposeUiTest.start(dir: File?) = setContent {
        ObsaViaTheme { App(noWindow, dir, dir != null, {}, {}) }
    }

    @Test
    fun startsOnWelcomeAndOpensTheRepositoryGivenAtStart() {
        // There are two separate runComposeUiTest blocks, so the second App starts in a fresh
        // composition with the repository that was created between them.
        runComposeUiTest {
            start(null)
            waitForText("Open repository…")
            onNodeWithText("Clone repository").assertExists()
        }
        val repo = TestRepo(tmp.resolve("sample")).apply { commit("a.txt", "a\n", "first") }
        runComposeUiTest {
            start(repo.dir)
            waitForText("sample")
            waitForText("first")
        }
    }

    /** A clone and a local work repository sharing a bare remote; [other] pushes behind its back. */
    private fun remotes(): Triple<TestRepo, TestRepo, TestRepo> {
        // The bare repository acts as the shared remote. seed pushes main with -u. work fetches,
        // hard-resets onto origin/main and sets origin/main as its upstream, so the App's Pull and
        // Push have a tracking branch without any setup in the UI.
        val origin = TestRepo(tmp.resolve("origin.git"), bare = true)
        val seed = TestRepo(tmp.resolve("seed")).apply {
            commit("a.txt", "one\n", "first")
            git("remote", "add", "origin", origin.dir.path)
            git("push", "-q", "-u", "origin", "main")
        }
        val work = TestRepo(tmp.resolve("work")).apply {
            git("remote", "add", "origin", origin.dir.path)
            git("fetch", "-q", "origin")
            git("reset", "-q", "--hard", "origin/main")
            git("branch", "-q", "--set-upstream-to=origin/main")
        }
        return Triple(origin, seed, work)
    }

    @Test
    fun fetchPullPushAndForcePushReportThroughTheBanner() {
        // The Triple is returned as (origin, seed, work); here seed is named other because it
        // pushes from outside the App.
        val (origin, other, work) = remotes()
        runComposeUiTest {
            start(work.dir)
            waitForText("first")
            // Fetch and pull bring in what another clone pushed.
            other.commit("b.txt", "b\n", "from other")
            other.git("push", "-q")
            clickEnabled("Fetch")
            waitForText("Fetched")
            clickEnabled("Pull")
            // read throws until b.txt exists in work's working tree, so runCatching turns it into
            // a poll that ends once the pull has landed.
            waitUntil(timeoutMillis = 20_000) { runCatching { work.read("b.txt") }.isSuccess }
            waitForText("Pulled")
            // A push goes through.
            work.commit("c.txt", "c\n", "from work")
            // The commit is made with git rather than through the UI. Waiting for its message
            // shows that the App has refreshed before Push is clicked.
            waitForText("from work")
            clickEnabled("Push")
            waitUntil(timeoutMillis = 20_000) { origin.git("rev-parse", "main") == work.head() }
            waitForText("Pushed")
            // Behind the remote, a push is rejected; pulling first then conflicts, and abort undoes it.
            other.git("pull", "-q")
            other.commit("a.txt", "two from other\n", "other again")
            other.git("push", "-q")
            work.commit("a.txt", "two from work\n", "work again")
            waitForText("work again")
            clickEnabled("Push")
            waitForText("Push rejected")
            onNodeWithText("Pull first").performClick()
            waitForText("Conflicts while pulling")
            onNodeWithText("Abort").performClick()
            waitForText("Aborted")
            // The Push menu's items are fixed when it opens: wait until the refresh shows the conflict gone.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Conflicts").fetchSemanticsNodes().isEmpty() }
            // Force push asks first, then replaces the remote branch.
            waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Push") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // A right-click on Push opens its menu, which holds the force-push entry.
            onNodeWithText("Push").performMouseInput { rightClick() }
            onNodeWithText("Force push…").performClick()
            waitForText("Force push main?")
            onNodeWithText("Force push").performClick()
            waitForText("Force pushed")
            // After the force push, the remote's main is work's commit, so other's "other again"
            // commit is no longer on it.
            assertEquals(work.head(), origin.git("rev-parse", "main"))
        }
    }

    @Test
    fun retryRepeatsThePushThatFailed() {
        val (origin, _, work) = remotes()
        // feature is created at work's current commit, so after the push the remote feature must
        // equal work's HEAD.
        work.git("branch", "feature")
        val away = tmp.resolve("away")
        runComposeUiTest {
            start(work.dir)
            waitForText("first")
            // Moving the bare remote away makes the first push fail; check throws if the rename
            // fails, so the test never runs against the wrong setup.
            check(origin.dir.renameTo(away))
            // More than one node can show "feature", so the right-click goes to the first one.
            onAllNodesWithText("feature").onFirst().performMouseInput { rightClick() }
            onNodeWithText("Push and set upstream", substring = true).performClick()
            waitForText("Retry")
            // The remote is back in place before Retry, so only a repeat of the same push can
            // produce "Pushed" and a feature ref on origin.
            check(away.renameTo(origin.dir))
            onNodeWithText("Retry").performClick()
            waitForText("Pushed")
            assertEquals(work.head(), origin.git("rev-parse", "feature"))
        }
    }

    @Test
    fun anotherRepositoryStartsItsOwnSessionAndOpensAreRecent() {
        // alpha ends on main with a feature branch one commit ahead and an uncommitted u.txt in
        // the working tree.
        val alpha = TestRepo(tmp.resolve("alpha")).apply {
            commit("a.txt", "a\n", "first")
            git("switch", "-q", "-c", "feature")
            commit("f.txt", "f\n", "feature work")
            git("switch", "-q", "main")
            write("u.txt", "u\n")
        }
        val beta = TestRepo(tmp.resolve("beta")).apply { commit("b.txt", "b\n", "beta first") }
        // beta goes into the recent list first, so the repository menu has an entry for it.
        Settings.addRecentRepo(beta.dir.path)
        runComposeUiTest {
            start(alpha.dir)
            waitForText("feature work")
            // Opening alpha at start put it at the top of the recent list, ahead of beta.
            assertEquals(alpha.dir.path, Settings.recentRepos.first())
            onAllNodesWithText("feature").onFirst().performMouseInput { rightClick() }
            onNodeWithText("Compare with main").performClick()
            waitForText("Only in")
            clickEnabled("Changes")
            // The second node with a text-input action receives the typing; which field that is
            // follows from the Changes view's layout.
            onAllNodes(hasSetTextAction())[1].performTextInput("half typed")
            // The repository menu's recent entry opens beta, which moves to the top; alpha's compare
            // and commit draft stay behind.
            onNodeWithText("alpha").performClick()
            onNodeWithText("beta").performClick()
            waitForText("beta first")
            assertEquals(beta.dir.path, Settings.recentRepos.first())
            // onNodeWithText matches whole text here, so this checks that no node labelled exactly
            // "Compare" is left in beta's session.
            onNodeWithText("Compare").assertDoesNotExist()
            clickEnabled("Changes")
            onNodeWithText("half typed").assertDoesNotExist()
        }
    }

    @Test
    fun shortcutsMapToCommandsAndThePaletteFilters() {
        // These key combinations map to command ids without any UI. Enter maps to "commit" only in
        // the editing case shown, and R without the primary modifier maps to nothing.
        assertEquals("palette", shortcutCommand(Key.P, primary = true, shift = true, editing = false))
        assertEquals("search", shortcutCommand(Key.F, primary = true, shift = false, editing = false))
        assertEquals("refresh", shortcutCommand(Key.R, primary = true, shift = false, editing = false))
        assertEquals("commit", shortcutCommand(Key.Enter, primary = true, shift = false, editing = true))
        assertNull(shortcutCommand(Key.R, primary = false, shift = false, editing = false))
        var ran = ""
        // Each command's action writes its own id into ran, so the final assertion shows which
        // command the palette ran.
        val registry = CommandRegistry(listOf("fetch", "push", "pull", "ai").map { id -> AppCommand(id, id.uppercase(), true) { ran = id } })
        // Hidden ids are not registered at all.
        assertEquals(listOf("fetch", "push", "pull"), registry.commands.map { it.id })
        runComposeUiTest {
            setContent { ObsaViaTheme { CommandPalette(registry) {} } }
            onNodeWithText("PUSH").assertExists()
            // FETCH is shown exactly once before any filtering.
            onAllNodesWithText("FETCH").fetchSemanticsNodes().let { assertEquals(1, it.size) }
            // Typing "pu" keeps PUSH and PULL and removes FETCH, which the next line waits for.
            onNode(hasSetTextAction()).performTextInput("pu")
            waitUntil { onAllNodesWithText("FETCH").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("PULL").performClick()
        }
        // Clicking PULL ran that command's action, and the result is checked after the Compose
        // test has finished.
        assertEquals("pull", ran)
    }

    @Test
    fun aCloneOfALocalRepositoryOpens() {
        val (origin, _, _) = remotes()
        val parent = tmp.resolve("clones").apply { mkdirs() }
        // The folder name comes from repoNameFromUrl; start below opens parent/origin, so for the
        // path ending in origin.git that name is "origin". The third argument of assertEquals puts
        // git's output into the failure message.
        val result = obsavia.git.GitCli(parent).clone(origin.dir.path, obsavia.git.repoNameFromUrl(origin.dir.path))
        assertEquals(true, result.ok, result.output)
        runComposeUiTest {
            start(parent.resolve("origin"))
            waitForText("origin")
            waitForText("first")
        }
    }

    @Test
    fun theLanguageSettingPersistsAndSwitchesText() {
        // The current language is saved so that the finally block can restore it for the rest of
        // the suite.
        val before = Settings.language
        try {
            Settings.updateLanguage(Language.ZH)
            assertEquals("设置", t("Settings", "设置"))
            // The choice is stored in the preferences node under "language" as the enum name.
            assertEquals("ZH", AppPreferences.node.get("language", ""))
        } finally {
            Settings.updateLanguage(before)
        }
        // This assertion expects the restored language to give the English text.
        assertEquals("Settings", t("Settings", "设置"))
    }
}
