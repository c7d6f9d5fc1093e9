package cz.brirevex.whittle.core.model

/**
 * Matches Obsidian-style wikilinks. Three forms share one bracket grammar:
 *
 * - `[[Note Title]]`: a link to a note by its title.
 * - `[[task:<taskId>|label]]`: a reference to a task by its id, with a human label.
 * - `[[task:<taskId>]]`: the same reference without a label.
 *
 * Group 1 is the target, group 2 the optional text after `|`.
 */
private val wikilinkRegex = Regex("""\[\[([^\]|]+)(?:\|([^\]]*))?]]""")

/** Role prefix for references to tasks — see [parseTaskLinks]. */
const val TASK_LINK_PREFIX = "task:"

/**
 * Distinct note-to-note link targets, in first-seen order. Task references
 * ([TASK_LINK_PREFIX]) are excluded, as are links inside code.
 * Blank targets are ignored.
 */
fun parseWikilinks(rawMarkdown: String): List<String> {
    // LinkedHashSet drops duplicates and keeps first-seen order.
    val seen = LinkedHashSet<String>()
    // Code is blanked first, so a [[link]] inside backticks or a fence is never counted.
    val clean = withoutCode(rawMarkdown)
    wikilinkRegex.findAll(clean).forEach { match ->
        val target = match.groupValues[1].trim()
        // The prefix check is case-sensitive, so "[[Task:x]]" counts as a note link.
        if (target.isNotEmpty() && !target.startsWith(TASK_LINK_PREFIX)) seen.add(target)
    }
    return seen.toList()
}

/**
 * Distinct task ids referenced as `[[task:<taskId>]]` or `[[task:<taskId>|…]]`, in
 * first-seen order. Links inside code are ignored, as are entries without a taskId
 * after the prefix.
 */
fun parseTaskLinks(rawMarkdown: String): List<String> {
    val seen = LinkedHashSet<String>()
    val clean = withoutCode(rawMarkdown)
    wikilinkRegex.findAll(clean).forEach { match ->
        val target = match.groupValues[1].trim()
        if (target.startsWith(TASK_LINK_PREFIX)) {
            val taskId = target.removePrefix(TASK_LINK_PREFIX).trim()
            // "[[task: ]]" yields an empty id and is dropped.
            if (taskId.isNotEmpty()) seen.add(taskId)
        }
    }
    return seen.toList()
}

/**
 * Blanks out fenced code blocks and code spans so the regex ignores anything inside
 * them, following CommonMark fence rules: a fence is 3+ backticks (or tildes), its closer
 * must use the same character with a run at least as long, and both can be indented
 * by at most 3 characters. Lines inside a fence, as well as its opener and closer,
 * become empty lines; unclosed fences run to the end of the text. Each code span becomes
 * a single space, so the line structure survives. Every line, including the last,
 * ends with a newline in the result.
 */
fun withoutCode(rawMarkdown: String): String {
    val result = StringBuilder()
    var fence: String? = null
    // lines() splits on \n, \r\n and \r, and every line gets a trailing \n, so empty input gives
    // "\n".
    for (line in rawMarkdown.lines()) {
        val trimmed = line.trimStart()
        // Any leading whitespace counts, one character each, so a tab counts as one.
        val indent = line.length - trimmed.length
        if (fence != null) {
            val closer = fence
            // The line must start with the opening run and hold nothing but fence characters, so
            // "```" is closed by "````" but not by "``" or "```js".
            if (indent <= 3 && trimmed.startsWith(closer) &&
                trimmed.trimEnd().all { it == closer[0] }
            ) {
                fence = null
            }
            // Fence content still emits an empty line, so the line count is kept.
            result.append('\n')
            continue
        }
        val opener = trimmed.firstOrNull()
        if (indent <= 3 && (opener == '`' || opener == '~')) {
            val run = trimmed.takeWhile { it == opener }
            // A backtick fence's info string cannot contain backticks; tildes may
            // appear anywhere. Lines failing either test are not fence openers, so their
            // code spans still get scrubbed below.
            if (run.length >= 3 && (opener == '~' || '`' !in trimmed.drop(run.length))) {
                fence = run
                result.append('\n')
                continue
            }
        }
        // Code spans are scrubbed line by line; a span running over several lines is not tracked.
        result.append(withoutCodeSpans(line)).append('\n')
    }
    return result.toString()
}

/** Replaces each code span with a single space, per CommonMark same-length backtick-run matching. */
private fun withoutCodeSpans(line: String): String {
    // A line without backticks is returned as it is.
    if ('`' !in line) return line
    val out = StringBuilder()
    var i = 0
    while (i < line.length) {
        if (line[i] != '`') {
            out.append(line[i])
            i++
            continue
        }
        var runEnd = i
        while (runEnd < line.length && line[runEnd] == '`') runEnd++
        val run = runEnd - i
        // Search for a closer of the same length; skip runs of other lengths entirely.
        var close = -1
        var j = runEnd
        while (j < line.length) {
            if (line[j] != '`') {
                j++
                continue
            }
            var k = j
            while (k < line.length && line[k] == '`') k++
            if (k - j == run) {
                close = j
                break
            }
            // Skip the whole run, so the tail of a longer run never counts as a closer: a single
            // backtick is not closed inside "``".
            j = k
        }
        if (close < 0) {
            // Unmatched opener is literal text: keep it and continue scanning after it.
            out.appendRange(line, i, runEnd)
            i = runEnd
        } else {
            out.append(' ')
            // Resume after the closing run: "a `b` c" becomes "a   c", with the span replaced by
            // one space.
            i = close + run
        }
    }
    return out.toString()
}

/**
 * The `[[task:<taskId>|title]]` form — a reference to a task by its id, with the title as
 * a human-readable label. The label goes through [cleanLinkText], and `|` becomes `/`,
 * since the pipe is the label separator.
 */
fun taskLink(taskId: String, title: String): String {
    val label = linkSafeTitle(title)
    return "[[$TASK_LINK_PREFIX$taskId|$label]]"
}

/**
 * Cleaning runs before the pipe swap, so the label has neither brackets nor pipes.
 */
private fun linkSafeTitle(title: String): String = title.cleanLinkText().replace('|', '/')

/**
 * The `[[note title]]` form — a link to a note by its title. Unlike [taskLink], `|` is
 * left as it is.
 */
fun noteLink(title: String): String = "[[${title.cleanLinkText()}]]"

/**
 * The text sanitizer the link formatters share: brackets become parentheses and
 * newlines become spaces, so the text cannot break the link; the result is trimmed.
 */
private fun String.cleanLinkText(): String =
    replace('[', '(').replace(']', ')').replace('\n', ' ').trim()

/**
 * If the trimmed [text] consists of exactly one wikilink, what it links to; otherwise null.
 *
 * The label is the trimmed text after `|`, or null when it is absent or blank. A `task:`
 * target with a non-empty id gives [LinkOnly.ToTask]; any other non-empty target gives
 * [LinkOnly.ToNote]. A `task:` target with a blank id, or a blank target, gives null.
 */
fun linkOnly(text: String): LinkOnly? {
    // matchEntire fails when anything else surrounds the link, so "[[a]] [[b]]" gives null.
    val match = wikilinkRegex.matchEntire(text.trim()) ?: return null
    val target = match.groupValues[1].trim()
    // "[[a|]]" or "[[a| ]]" has no label.
    val label = match.groups[2]?.value?.trim()?.ifEmpty { null }
    return if (target.startsWith(TASK_LINK_PREFIX)) {
        val taskId = target.removePrefix(TASK_LINK_PREFIX).trim()
        if (taskId.isEmpty()) null else LinkOnly.ToTask(taskId, label)
    } else {
        // A blank title can never resolve, so it is not treated as a link.
        if (target.isEmpty()) null else LinkOnly.ToNote(target, label)
    }
}

/**
 * Collapses each `[[target|alias]]` (or `[[target]]`) in [text] to its alias if present, else
 * its target — stripping the `task:` role prefix so a task reference reads as its plain id.
 */
fun stripWikilinks(text: String): String = text.replace(wikilinkRegex) { match ->
    match.groups[2]?.value?.trim().orEmpty().ifEmpty {
        // When the alias is missing or blank, the target is used: "[[task:42]]" becomes "42" and
        // "[[a| ]]" becomes "a".
        match.groupValues[1].trim().removePrefix(TASK_LINK_PREFIX)
    }
}
