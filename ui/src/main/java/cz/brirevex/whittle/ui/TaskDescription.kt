package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Task

/** True when the task has a non-blank description. */
fun Task.hasDescription(): Boolean = !description.isNullOrBlank()

/**
 * Progress of [task]'s subtasks: how many of the tasks in [allTasks] with
 * `parentTaskId == task.id` are Done, and how many there are.
 * Returns null when [task] has no subtasks.
 */
fun subtaskProgress(task: Task, allTasks: List<Task>): Pair<Int, Int>? {
    // Only direct children count; a subtask's own subtasks are ignored.
    val children = allTasks.filter { it.parentTaskId == task.id }
    if (children.isEmpty()) return null
    val done = children.count { it.isDone }
    return done to children.size
}

/**
 * Checkbox progress of [markdown]: how many of its task-list items are checked, and how many
 * there are. Returns null when it has no checkboxes.
 */
fun checkboxProgress(markdown: String): Pair<Int, Int>? {
    val items = markdown.lines().mapNotNull { parseCheckboxLine(it) }
    if (items.isEmpty()) return null
    return items.count { it.checked } to items.size
}

// -------- Markdown preview (strip syntax to one plain line) --------

private val PREVIEW_HEADING = Regex("""^#{1,6}\s+""")
private val PREVIEW_QUOTE = Regex("""^>\s?""")
private val PREVIEW_BULLET = Regex("""^(?:[-*+]|\d+[.)])\s+""")
private val PREVIEW_WIKILINK = Regex("""\[\[([^\]|]+)(?:\|([^\]]+))?]]""")
private val PREVIEW_MDLINK = Regex("""\[([^\]]*)]\([^)]*\)""")
private val PREVIEW_EMPHASIS = Regex("""(\*\*|__|~~|`|\*|_)""")

/**
 * A one-line plain-text preview: strips the first non-empty line of the description that is
 * neither a checkbox nor `---` down to readable text. Returns null when there is nothing to show.
 */
fun descriptionPreview(markdown: String): String? {
    // Lines are trimmed before the checks, so an indented `---` or checkbox line is skipped as
    // well.
    val firstLine = markdown.lines()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() && parseCheckboxLine(it) == null && it != "---" }
        ?: return null
    var text = firstLine
    // Each prefix is stripped once, in this order: "> - item" becomes "item", but "- > item" keeps
    // "> item".
    text = PREVIEW_HEADING.replace(text, "")
    text = PREVIEW_QUOTE.replace(text, "")
    text = PREVIEW_BULLET.replace(text, "")
    // The alias wins: "[[Page|Alias]]" gives "Alias", and "[[Page]]" gives "Page".
    text = PREVIEW_WIKILINK.replace(text) { it.groupValues[2].ifEmpty { it.groupValues[1] } }
    text = PREVIEW_MDLINK.replace(text) { it.groupValues[1] }
    // Removes these markers anywhere, inside words and link text too.
    text = PREVIEW_EMPHASIS.replace(text, "")
    text = text.trim()
    // A line of pure markup, such as "**", yields null.
    return text.ifEmpty { null }
}
