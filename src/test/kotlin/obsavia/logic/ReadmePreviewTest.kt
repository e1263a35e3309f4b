/*
 * Tests README discovery and display. repo creates an initialised repository with the given files
 * and no commits; findReadme and loadReadme choose among candidate files, and a Compose UI test
 * renders the chosen document in PreviewArea.
 */
package obsavia.logic

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import obsavia.git.GitRepo
import obsavia.ui.preview.PreviewArea
import obsavia.ui.preview.PreviewContent
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReadmePreviewTest {
    private fun repo(vararg files: Pair<String, String>): File {
        val dir = Files.createTempDirectory("readme").toFile()
        for (args in listOf(listOf("init", "-q"), listOf("config", "user.name", "T"), listOf("config", "user.email", "t@x")))
            check(ProcessBuilder(listOf("git") + args).directory(dir).start().waitFor() == 0)
        for ((path, text) in files) dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
        return dir
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun `an opened repository shows its README in the preview`() = runComposeUiTest {
        val dir = repo("README.md" to "# Hello\n\nSome *styled* text.\n\n- [x] done", "README.txt" to "plain")
        val doc = GitRepo.open(dir).use { it.workTree?.loadReadme() }!!
        assertEquals("README.md", doc.path)
        var closed = false
        setContent { PreviewArea(PreviewContent.Document(doc), onClose = { closed = true }) }
        onNodeWithText("README.md").assertExists()
        onNodeWithText("Hello").assertExists()
        onNodeWithText("Some styled text.").assertExists()
        onNodeWithText("☑").assertExists()
        onAllNodes(hasClickAction()).onFirst().performClick()
        assertTrue(closed)
    }

    /**
     * Preferring Chinese picks README.zh.md over README_zh_hans.md; without that preference the
     * .github readme is loaded here.
     */
    @Test fun `readme choice by language, folder and extension`() {
        val dir = repo("docs/README.md" to "d", ".github/readme.rst" to "g", "README_zh_hans.md" to "z2", "README.zh.md" to "z1", "notes.md" to "n")
        assertEquals("README.zh.md", findReadme(dir, preferChinese = true)?.name)
        assertEquals(".github/readme.rst", dir.loadReadme()?.path)
        dir.resolve("README").writeText("x")
        dir.resolve("README.txt").writeText("  \n")
        // A plain README now wins over the README.txt that holds only whitespace.
        assertEquals("README", findReadme(dir)?.name)
        // Once that README is blank too, loadReadme gives null even though other candidates
        // remain.
        dir.resolve("README").writeText(" ")
        assertNull(dir.loadReadme())
        // Plain text gets no markdown.
        dir.resolve("README").writeText("# t")
        assertNull(dir.loadReadme()!!.markdown)
    }
}
