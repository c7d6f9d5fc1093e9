package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import kotlin.time.Instant

// Titles are free text, so the title is folded into a safe filename: path-hostile characters
// are replaced, and two notes titled alike get distinct paths. All pure for testability.

// Characters unsafe in a file name: the path separators (a title must not open or escape a
// folder), Windows' reserved set, and control/newline characters.
private val invalidFileNameChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

/**
 * Fold a user-typed title into a safe, human-readable file name (no `.md`). Path-hostile
 * characters become `-`, whitespace runs collapse, the ends are trimmed; a title left empty is
 * `Untitled`.
 */
fun sanitizeNoteFileName(title: String): String {
    // Trimming comes before the replace so outer spaces never turn into dashes. For example, "
    // a/b   c " becomes "a-b c".
    val name = title.trim().replace(invalidFileNameChars, "-").replace(Regex("\\s+"), " ").trim()
    // Only a blank result falls back. A title of "///" becomes "---", not Untitled.
    return if (name.isBlank()) "Untitled" else name
}

/**
 * A unique path for a new note named [baseTitle], under [folderPrefix] (empty = vault root), given
 * [existingPaths]. Plain `Name.md` / `Folder/Name.md` when free, else ` 2`, ` 3`, … before the
 * extension. Matching is exact-case.
 */
fun uniqueNotePath(existingPaths: Set<String>, baseTitle: String, folderPrefix: String = ""): String {
    val plain = "$folderPrefix$baseTitle.md"
    if (plain !in existingPaths) return plain
    var n = 2
    // The search stops at the first free suffix. With "Idea.md" and "Idea 2.md" taken, the result
    // is "Idea 3.md".
    while ("$folderPrefix$baseTitle $n.md" in existingPaths) n++
    return "$folderPrefix$baseTitle $n.md"
}

/**
 * Normalise a user-typed folder path (e.g. "Work / Docs") into a vault-relative, filesystem-safe
 * path — empty means the vault root. Each segment is trimmed and sanitized; empty segments
 * (stray slashes) drop.
 */
fun cleanFolderPath(raw: String): String =
    raw.split('/')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("/") { sanitizeNoteFileName(it) }

/**
 * Plan a brand-new note: its unique path and title from [title] + [folder], plus every folder
 * along [folder] that does not exist yet in [folders].
 */
fun planNewNote(
    title: String,
    folder: String,
    projectId: String?,
    notes: List<Note>,
    folders: List<Folder>,
    now: Instant,
): NewNotePlan {
    val knownFolders = folders.mapTo(mutableSetOf()) { it.path }
    // Each ancestor is listed before its children, so they can be created in order. "a/b" yields
    // "a", then "a/b". The vault root yields none.
    val missing = folder.split('/').filter { it.isNotEmpty() }
        .runningReduce { acc, segment -> "$acc/$segment" }
        .filter { it !in knownFolders }
        .map { Folder(it, now) }
    val prefix = if (folder.isEmpty()) "" else "$folder/"
    val path = uniqueNotePath(
        existingPaths = notes.mapTo(mutableSetOf()) { it.path },
        baseTitle = sanitizeNoteFileName(title),
        folderPrefix = prefix,
    )
    // The title is read back from the final path, so it carries the sanitized form and any " 2"
    // suffix.
    return NewNotePlan(
        note = Note(
            path = path,
            title = path.substringAfterLast('/').removeSuffix(".md"),
            rawMarkdown = "",
            projectId = projectId,
            updatedAt = now,
        ),
        missingFolders = missing,
    )
}
