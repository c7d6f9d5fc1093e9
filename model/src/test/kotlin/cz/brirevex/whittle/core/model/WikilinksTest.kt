/*
 * Checks the wikilink helpers: links in inline code or fences and blank targets are skipped, and
 * an aliased repeat counts once. Single-link detection, stripping to display text, task-link
 * escaping and slugs work as shown.
 */
package cz.brirevex.whittle.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WikilinksTest {
    @Test
    fun linksOutsideCodeAreParsedByRole() {
        val md = "See [[Plan]] and [[Plan|again]], [[task:42|Buy milk]]\n`[[Inline]]`\n```\n[[Fenced]]\n```\n[[ ]] [[task: ]]"
        assertEquals(listOf("Plan"), parseWikilinks(md))
        assertEquals(listOf("42"), parseTaskLinks(md))
    }

    @Test
    fun singleLinkAndStripping() {
        assertEquals(LinkOnly.ToTask("7", "Call"), linkOnly(" [[task:7|Call]] "))
        assertEquals(LinkOnly.ToNote("Plan", null), linkOnly("[[Plan| ]]"))
        assertNull(linkOnly("[[a]] [[b]]"))
        assertEquals("Call 7 and Plan", stripWikilinks("[[x|Call]] [[task:7]] and [[Plan]]"))
        // Brackets turn into parentheses and the pipe into a slash, so a title cannot close the
        // link early.
        assertEquals("[[task:1|a (b) / c]]", taskLink("1", "a [b] | c"))
    }

    @Test
    fun slugTransliteratesAndFallsBack() {
        assertEquals("caj-kava", slugify("Čaj & Káva!"))
        assertEquals("note", slugify("日本"))
    }
}
