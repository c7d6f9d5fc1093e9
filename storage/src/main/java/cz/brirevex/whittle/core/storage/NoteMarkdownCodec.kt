/*
 * Converts a note's Markdown file text into a Note and back again. parse splits off a leading
 * block fenced by --- lines, reads its key: value pairs and its tags, and takes the title from the
 * path. serialize writes the same layout: the fenced block, one blank line, then the body.
 */
package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.parseTaskLinks
import cz.brirevex.whittle.core.model.parseWikilinks
import kotlin.time.Instant

public object NoteMarkdownCodec {
    private const val DELIMITER = "---"

    public fun parse(
        path: String,
        fileContent: String,
        updatedAt: Instant,
    ): Note {
        val (frontmatterLines, body) = splitFrontmatter(fileContent)
        val (frontmatter, tags) = parseFrontmatter(frontmatterLines)

        // Any title key in the file is dropped, because the title always comes from the file name.
        return Note(
            path = path,
            title = titleFromPath(path),
            frontmatter = frontmatter - "title",
            rawMarkdown = body,
            outboundLinks = parseWikilinks(body),
            tags = tags,
            linkedTaskIds = parseTaskLinks(body).toSet(),
            updatedAt = updatedAt,
        )
    }

    public fun serialize(note: Note): String =
        buildString {
            append(DELIMITER).append('\n')
            append("title: ").append(note.title).append('\n')
            if (note.tags.isNotEmpty()) {
                append("tags: ").append(note.tags.joinToString(", ")).append('\n')
            }
            for ((key, value) in note.frontmatter) {
                append(key).append(": ").append(value).append('\n')
            }
            append(DELIMITER).append('\n')
            append('\n')
            append(note.rawMarkdown)
        }

    /**
     * For example, "notes/Ideas.md" gives "Ideas"; a name without .md is kept whole.
     */
    public fun titleFromPath(path: String): String =
        path.substringAfterLast('/').removeSuffix(".md")

    private fun splitFrontmatter(fileContent: String): Pair<List<String>, String> {
        val lines = fileContent.lines()
        if (lines.firstOrNull() != DELIMITER) return emptyList<String>() to fileContent

        // indexOfFirst gives -1 when there is no closing line, so after the +1 closingIndex is 0
        // and the file is treated as having no frontmatter. For example, the lines [---, title: X,
        // ---, "", body] give 2, the frontmatter [title: X] and the body "body".
        val closingIndex = lines.drop(1).indexOfFirst { it == DELIMITER } + 1
        if (closingIndex == 0) return emptyList<String>() to fileContent

        val frontmatterLines = lines.subList(1, closingIndex)
        // Drops the single blank line that serialize writes after the closing ---, so a round trip
        // does not add blank lines.
        val rest = lines.drop(closingIndex + 1).let { rest ->
            if (rest.firstOrNull() == "") rest.drop(1) else rest
        }

        return frontmatterLines to rest.joinToString("\n")
    }

    private fun parseFrontmatter(lines: List<String>): Pair<Map<String, String>, Set<String>> {
        val entries = LinkedHashMap<String, String>()
        var tags = emptySet<String>()
        var i = 0

        while (i < lines.size) {
            val line = lines[i]
            // Only the first colon splits the line, so "url: a:b" keeps "a:b" as the value. Lines
            // without a colon are skipped.
            val separator = line.indexOf(':')
            if (separator == -1) {
                i++
                continue
            }

            val key = line.substring(0, separator).trim()
            val value = line.substring(separator + 1).trim()

            when {
                key == "tags" && value.isNotEmpty() -> {
                    tags = value.split(',').map(String::trim).filter(String::isNotEmpty).toSet()
                    i++
                }

                // An empty tags value reads the following lines that start with "- " as a list,
                // and parsing resumes after them. A later tags line replaces any earlier tags.
                key == "tags" -> {
                    var j = i + 1
                    val items = mutableListOf<String>()
                    while (j < lines.size && lines[j].trimStart().startsWith("- ")) {
                        items += lines[j].trimStart().removePrefix("- ").trim()
                        j++
                    }
                    tags = items.filter(String::isNotEmpty).toSet()
                    i = j
                }

                else -> {
                    entries[key] = value
                    i++
                }
            }
        }

        return entries to tags
    }
}
