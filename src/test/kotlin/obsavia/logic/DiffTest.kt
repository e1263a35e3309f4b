package obsavia.logic

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DiffTest {
    private val diff = parseDiffLines(
        "diff --git a/f b/f\n--- a/f\n+++ b/f\n@@ -2,4 +2,2 @@ ctx\n a\n-b\n-c\n-d\n+e\n f\n\\ No newline at end of file",
    )

    @Test fun `diff lines get kinds and per-side numbers`() {
        assertEquals(
            listOf(
                DiffLineKind.HEADER to (null to null), DiffLineKind.HEADER to (null to null), DiffLineKind.HEADER to (null to null),
                DiffLineKind.HUNK to (null to null), DiffLineKind.CONTEXT to (2 to 2), DiffLineKind.REMOVED to (3 to null),
                DiffLineKind.REMOVED to (4 to null), DiffLineKind.REMOVED to (5 to null), DiffLineKind.ADDED to (null to 3),
                DiffLineKind.CONTEXT to (6 to 4), DiffLineKind.CONTEXT to (null to null),
            ),
            diff.map { it.kind to (it.oldNo to it.newNo) },
        )
    }

    /**
     * The first removal pairs with the only addition and the other two face an empty right cell;
     * the three file header lines vanish while the hunk line shows on both sides.
     */
    @Test fun `split rows pair removals with additions and drop headers`() {
        assertEquals(
            listOf("@@" to "@@", " a" to " a", "-b" to "+e", "-c" to null, "-d" to null, " f" to " f", "\\ " to "\\ "),
            diff.toSplitRows().map { it.left?.text?.take(2) to it.right?.text?.take(2) },
        )
        // A trailing run of changes is flushed too.
        assertEquals(listOf(SplitRow(null, DiffLine("+x", DiffLineKind.ADDED, null, 1))), parseDiffLines("@@ -0,0 +1 @@\n+x").drop(1).toSplitRows())
    }

    /**
     * Header lines decide the message: mode lines outrank a binary note, a plain binary diff and a
     * 100% rename get their own text, and equal old and new modes fall back to the generic
     * message.
     */
    @Test fun `an empty diff is explained from its header`() {
        fun message(header: String) = emptyDiffMessage(parseDiffLines(header))
        assertEquals(ModeChange("100644", "100755"), modeChange(parseDiffLines("diff --git a/x b/x\nold mode 100644\nnew mode 100755")))
        assertEquals("Mode change 100644 → 100755; content unchanged", message("old mode 100644\nnew mode 100755\nBinary files a and b differ"))
        assertEquals("Binary file; changes can't be shown", message("diff --git a/x b/x\nBinary files a/x and b/x differ"))
        assertEquals("Renamed only; content unchanged", message("similarity index 100%\nrename from a\nrename to b"))
        assertEquals("No text changes to show", message("old mode 100644\nnew mode 100644"))
    }

    /**
     * Null when SyntaxCache has no highlighter for the path; otherwise, for each line, the text
     * and kind of each token.
     */
    private fun tokens(path: String, text: String): List<List<Pair<String, SyntaxKind>>>? =
        SyntaxCache().highlight(SourceCode(path, text))?.map { line -> line.tokens.map { line.text.substring(it.start, it.end) to it.kind } }

    /**
     * Each expectation is a full token list, so plain identifiers and punctuation get no token at
     * all.
     */
    @Test fun `syntax highlighting per language`() {
        val (k, s, c, n) = listOf(SyntaxKind.KEYWORD, SyntaxKind.STRING, SyntaxKind.COMMENT, SyntaxKind.NUMBER)
        // A dividing slash is an operator, so the rest of the line is still highlighted.
        assertEquals(
            listOf(listOf("const" to k, "2" to n, "\"" to s, "s\"" to s, "// c" to c), listOf("return" to k, "/a\\/[/]b/gi" to s)),
            tokens("a.ts", "const x = a / 2 + \"s\" // c\nreturn /a\\/[/]b/gi.test(y)"),
        )
        // Kotlin block comments nest and raw strings ignore backslashes.
        assertEquals(
            listOf(listOf("/*" to c, " a /* b */" to c), listOf("c */" to c, "val" to k, "\"\"\"" to s, "\\\"\"\"" to s)),
            tokens("a.kt", "/* a /* b */\nc */ val r = \"\"\"\\\"\"\""),
        )
        // In Python 1e-5 is one number; in JSON a quoted key is a string even when it spells a
        // keyword, and the single-quoted a gets no token.
        assertEquals(listOf(listOf("def" to k, "1e-5" to n, "# x" to c)), tokens("a.py", "def f(): 1e-5 # x"))
        assertEquals(listOf(listOf("\"" to s, "if\"" to s, "true" to k, "null" to k)), tokens("a.json", "{\"if\": true, 'a': null}"))
        // A template literal runs on to the next line; a single-quoted string ends at the line break.
        assertEquals(listOf(listOf("`" to s, "a" to s), listOf("b`" to s, "'" to s, "c" to s), emptyList()), tokens("a.js", "`a\nb` + 'c\nd"))
        // Plain text has no language, so there is no highlighting.
        assertNull(tokens("a.txt", "x"))
    }
}
