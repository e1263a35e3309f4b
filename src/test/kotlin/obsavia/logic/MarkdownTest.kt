/*
 * Covers parseMarkdown block by block and span by span: headings, emphasis, code, links and
 * references, autolinks, lists, tables, quotes and inline HTML. Blocks are compared as whole
 * MdBlock values and inline content as MdSpan lists, while the text helper joins span texts so a
 * test can check content apart from styling.
 */
package obsavia.logic

import kotlin.test.Test
import kotlin.test.assertEquals

class MarkdownTest {
    private fun text(spans: List<MdSpan>) = spans.joinToString("") { it.text }
    /**
     * The input must parse into exactly one paragraph; any other shape fails the cast or single.
     */
    private fun spans(md: String) = (parseMarkdown(md).single() as MdBlock.Paragraph).text

    /**
     * #5 without a space stays a paragraph, a trailing # closes an ATX heading, dashes and equals
     * under a line give levels 2 and 1, and an h2 tag keeps only its inner text.
     */
    @Test fun `headings in atx, setext and html form`() {
        val blocks = parseMarkdown("# One #\n#5 no\n\nTwo\n---\nThree\n===\n\n###### Six\n\n<h2 align=\"center\">Html <b>h</b></h2>")
        assertEquals(
            listOf(1 to "One", 0 to "#5 no", 2 to "Two", 1 to "Three", 6 to "Six", 2 to "Html h"),
            blocks.map { if (it is MdBlock.Heading) it.level to text(it.text) else 0 to text((it as MdBlock.Paragraph).text) },
        )
    }

    /**
     * Intraword underscores, a spaced asterisk, escaped asterisks and an unclosed a**b stay
     * literal. The seven spans are it, a space, bold, both, a space, gone, and the literal tail.
     */
    @Test fun `emphasis, strong and strikethrough follow the delimiter rules`() {
        val s = spans("*it* **bold *both*** ~~gone~~ snake_case_name 2 * 3 \\*lit\\* a**b")
        assertEquals("it bold both gone snake_case_name 2 * 3 *lit* a**b", text(s))
        assertEquals(MdSpan("it", italic = true), s[0])
        assertEquals(MdSpan("bold ", bold = true), s[2])
        assertEquals(MdSpan("both", bold = true, italic = true), s[3])
        assertEquals(MdSpan("gone", strike = true), s[5])
        assertEquals(7, s.size)
    }

    @Test fun `code spans and fences are opaque`() {
        // A double-backtick span closes only at the next double run, so the single backtick inside
        // is content and the later unmatched pair stays text. Fences keep inner lines raw, a
        // longer tilde run closes a shorter one, indented code keeps relative indent, and an
        // unclosed fence runs to the end.
        assertEquals(listOf(MdSpan("a"), MdSpan("**x**`y", code = true), MdSpan(" ``z")), spans("a`` **x**`y `` ``z"))
        val blocks = parseMarkdown("~~~ kotlin\n  [r]: /u\n*x*\n~~~~\n\n    indented\n\n      more\n\n```\nopen to the end")
        assertEquals(
            listOf(MdBlock.Code("kotlin", "  [r]: /u\n*x*"), MdBlock.Code("", "indented\n\n  more"), MdBlock.Code("", "open to the end")),
            blocks,
        )
        // A definition inside a fence is not one: [r] stays text.
        assertEquals(MdBlock.Paragraph(listOf(MdSpan("[r]"))), parseMarkdown("[r]\n\n```\n[r]: /u\n```")[0])
    }

    /**
     * Reference labels match regardless of case and the first definition wins, so Full, id and Id
     * all link to it. The undefined no/ne pair stays text, angle brackets allow a space in a
     * destination, and image alt text loses its markup.
     */
    @Test fun `links, references and images`() {
        val s = spans(
            "[in *line*](https://a.io \"t\") [Full][ID] [id][] [Id] [sp](<https://b.io/x y>) [no][ne] ![alt **x**](i.png)\n\n" +
                "[id]: https://r.io \"title\"\n[ID]: https://ignored.io",
        )
        assertEquals(
            listOf(
                MdSpan("in ", link = "https://a.io"), MdSpan("line", italic = true, link = "https://a.io"), MdSpan(" "),
                MdSpan("Full", link = "https://r.io"), MdSpan(" "), MdSpan("id", link = "https://r.io"), MdSpan(" "),
                MdSpan("Id", link = "https://r.io"), MdSpan(" "), MdSpan("sp", link = "https://b.io/x y"),
                MdSpan(" [no][ne] "), MdSpan("alt x", image = true),
            ),
            s,
        )
    }

    /**
     * Angle-bracket autolinks become links, an email gets a mailto: target, a bare address stops
     * before trailing punctuation, and an address used as link text keeps the explicit target.
     */
    @Test fun `autolinks and bare urls`() {
        assertEquals(
            listOf(
                MdSpan("https://a.io/p", link = "https://a.io/p"), MdSpan(" "), MdSpan("me@x.org", link = "mailto:me@x.org"),
                MdSpan(" see "), MdSpan("https://b.io/a_b", link = "https://b.io/a_b"), MdSpan(". "),
                MdSpan("https://c.io", link = "https://d.io"),
            ),
            spans("<https://a.io/p> <me@x.org> see https://b.io/a_b. [https://c.io](https://d.io)"),
        )
    }

    /**
     * Checks task markers, lazy continuation into the third item and a nested list under it. A 2.
     * line does not interrupt the paragraph, while - dash does start a list.
     */
    @Test fun `lists with tasks, nesting and start numbers`() {
        val blocks = parseMarkdown("- [ ] todo\n- [x] done\n- plain\nlazy\n\n  * nested\n+ other\n\n3. three\n4) four\n\npara\n2. stays\n- dash")
        val first = blocks[0] as MdBlock.ListBlock
        assertEquals(listOf(false, true, null), first.items.map { it.checked })
        assertEquals("plain lazy", text((first.items[2].blocks[0] as MdBlock.Paragraph).text))
        assertEquals(MdBlock.ListBlock(false, 1, listOf(MdListItem(listOf(MdBlock.Paragraph(listOf(MdSpan("nested")))), null))), first.items[2].blocks[1])
        // A new bullet character or delimiter starts a new list.
        assertEquals(listOf(false to 1, true to 3, true to 4), blocks.take(4).drop(1).filterIsInstance<MdBlock.ListBlock>().map { it.ordered to it.start })
        assertEquals("para 2. stays", text((blocks[4] as MdBlock.Paragraph).text))
        assertEquals(1, (blocks[5] as MdBlock.ListBlock).items.size)
    }

    /**
     * Cells split on unescaped pipes, short rows pad with empty cells, long rows are cut to the
     * header width, and lines without a delimiter row are one paragraph.
     */
    @Test fun `tables pad rows to the header and split on unescaped pipes`() {
        val table = parseMarkdown("| a | b \\| c |\n|:--|--:|\n| 1 |\n| 2 | 3 | 4 |\nafter").first() as MdBlock.Table
        assertEquals(listOf("a", "b | c"), table.header.map(::text))
        assertEquals(listOf(listOf("1", ""), listOf("2", "3")), table.rows.map { it.map(::text) })
        assertEquals(listOf(MdBlock.Paragraph(listOf(MdSpan("a | b not a table")))), parseMarkdown("a | b\nnot a table"))
    }

    /**
     * lazy joins the first paragraph, the bare > line ends it, and > > opens a nested quote.
     */
    @Test fun `quotes nest and take lazy lines`() {
        assertEquals(
            listOf(MdBlock.Quote(listOf(MdBlock.Paragraph(listOf(MdSpan("one lazy"))), MdBlock.Quote(listOf(MdBlock.Paragraph(listOf(MdSpan("two")))))))),
            parseMarkdown("> one\nlazy\n>\n> > two"),
        )
    }

    /**
     * Block HTML wrappers vanish but an img keeps its decoded alt as an image span, an empty div
     * and comments produce nothing, br becomes a newline and b becomes bold.
     */
    @Test fun `html breaks, blocks, comments and entities`() {
        assertEquals(
            listOf(MdBlock.Paragraph(listOf(MdSpan("Logo & co", image = true))), MdBlock.Paragraph(listOf(MdSpan("a\nb "), MdSpan("c", bold = true), MdSpan(" d")))),
            parseMarkdown("<p align=\"center\">\n  <img src=\"l.png\" alt=\"Logo &amp; co\">\n</p>\n\n<div></div>\n\n<!-- gone\n-->\na<br>b <b>c</b> d<!-- x -->"),
        )
        // Numeric and named entities decode, code point 0 becomes the replacement character,
        // unknown names stay literal, and two trailing spaces make a hard break.
        assertEquals("A & © # \uFFFD &bogus; x\ny", text(spans("&#x41; &amp; &copy; &#35; &#0; &bogus; x  \ny")))
    }
}
