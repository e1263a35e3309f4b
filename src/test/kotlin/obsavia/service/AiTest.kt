/*
 * Tests drafting AI commit messages against a local Python stub server: the staged-diff context
 * that GitCli builds, both request protocols, rejected replies, and the rules for allowed endpoint
 * URLs. JUnit makes a new instance for each test, so each test starts its own server, reads its
 * base URL from stdout and kills it afterwards. repo() gives every test a fresh repository with
 * one staged file.
 */
package obsavia.service

import obsavia.git.GitCli
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AiTest {
    // The stand-in of stubs/, found from the working directory up, on a free port and with a token.
    private val stub = ProcessBuilder(
        "python3", generateSequence(File("").absoluteFile) { it.parentFile }
            .map { it.resolve("stubs/ai_server.py") }.first { it.isFile }.path, "0", "--token", "secret",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * readLine blocks until the server prints its first stdout line, which is the base URL it
     * bound to.
     */
    private val url = stub.inputStream.bufferedReader().readLine()

    /**
     * Runs after each test, so no server outlives its test instance.
     */
    @AfterTest fun stop() { stub.destroy() }

    /**
     * Each call makes a separate repository with a local identity and a.txt staged but never
     * committed, so HEAD does not exist yet.
     */
    private fun repo(): GitCli {
        val dir = Files.createTempDirectory("ai").toFile()
        fun git(vararg args: String) = check(ProcessBuilder("git", *args).directory(dir).start().waitFor() == 0)
        git("init", "-q"); git("config", "user.name", "T"); git("config", "user.email", "t@example.com")
        dir.resolve("a.txt").writeText("hello\n"); git("add", "a.txt")
        return GitCli(dir)
    }

    @Test fun `staged change is drafted by the stand-in over both protocols`() {
        val cli = repo()
        val context = cli.prepareAiContext()
        // The context names the added file and its diff line, and partial stays false because
        // nothing was left out.
        assertTrue("ADD \"a.txt\"" in context.text && "+hello" in context.text && !context.partial)
        // head is null because the repository has no commit yet.
        assertEquals(null, context.head)
        assertTrue(cli.isAiContextCurrent(context))
        // Both protocols reach the same server under their own paths and must yield the same
        // subject and bullet text.
        for ((protocol, path) in listOf(AiProtocol.RESPONSES to "/v1/responses", AiProtocol.CHAT_COMPLETIONS to "/v1/chat/completions")) {
            assertEquals("Add a.txt\n\n- add a.txt (+1 -0)", generateAiText(AiModelRequest(protocol, url + path, "stub", context.text), "secret"))
        }
        // Staging another change makes the snapshot stale.
        cli.workTree.resolve("b.txt").writeText("b\n")
        ProcessBuilder("git", "add", "b.txt").directory(cli.workTree).start().waitFor()
        // The snapshot is checked against the index as it is now, so the newly staged b.txt makes
        // it stale.
        assertFalse(cli.isAiContextCurrent(context))
    }

    @Test fun `error status, unfinished replies and nothing staged are errors`() {
        val request = AiModelRequest(AiProtocol.RESPONSES, url, "stub", "MODIFY \"a\"")
        // The stand-in answers 401 to a wrong token.
        assertTrue("token" in assertFailsWith<IllegalStateException> { generateAiText(request, "wrong") }.message!!)
        // reply builds a fake transport that ignores its three inputs and answers 200 with the
        // given body, so the parsing rules are tested without the server.
        fun reply(body: String): (java.net.URI, Map<String, String>, String) -> ServiceReply = { _, _, _ -> ServiceReply(200, emptyMap(), body) }
        // A Responses reply with status "incomplete" is rejected even though it comes with 200.
        assertFailsWith<IllegalStateException> { generateAiText(request, "", reply("""{"status":"incomplete","output":[]}""")) }
        assertFailsWith<IllegalStateException> {
            // A chat reply cut off with finish_reason "length" counts as unfinished.
            generateAiText(request.copy(protocol = AiProtocol.CHAT_COMPLETIONS), "", reply("""{"choices":[{"message":{"content":"x"},"finish_reason":"length"}]}"""))
        }
        // A completed reply with an empty output has no text to return.
        assertFailsWith<IllegalStateException> { generateAiText(request, "", reply("""{"status":"completed","output":[]}""")) }
        // Removing the only file from the index leaves nothing staged, so preparing a context must
        // fail.
        val empty = repo().apply { ProcessBuilder("git", "rm", "-q", "--cached", "a.txt").directory(workTree).start().waitFor() }
        assertFailsWith<IllegalStateException> { empty.prepareAiContext() }
    }

    @Test fun `endpoint must be https or localhost http without credentials, query, fragment or dot segments`() {
        listOf("https://api.example/v1", "http://localhost:8080", "http://127.0.0.1:1/v1/responses", "http://[::1]:8/x")
            .forEach { assertEquals(it, serviceUri(it).toString()) }
        // Each one is refused: plain http to another host, user info, a query, a fragment, an
        // encoded dot segment, text that is not a URL, and the file scheme.
        listOf("http://api.example/v1", "https://user:pw@api.example/", "https://api.example/?key=1", "https://api.example/#f",
            "https://api.example/a/%2e%2e/b", "not a url", "file:///etc/passwd")
            .forEach { assertFails(it) { serviceUri(it) } }
    }
}
