package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import kotlin.time.Instant

// Note rename/move/trash-planning as pure functions — moves keep the filename, target paths are
// deduped, and a path is only rewritten for a genuinely different target.

private fun folderOf(path: String) = path.substringBeforeLast('/', "")

/**
 * Root notes get no leading slash, so paths stay "Name.md".
 */
private fun prefixOf(folder: String) = if (folder.isEmpty()) "" else "$folder/"

/**
 * Rename [note]'s file in place (same folder), deduping the new path against [existingPaths]. All
 * other fields, including any project membership, are kept. Null when the title is unchanged or
 * blank.
 */
fun renamedNote(note: Note, newTitle: String, existingPaths: Set<String>, now: Instant): Note? {
    val title = newTitle.trim()
    // The comparison uses the trimmed text against the stored title, not against the file name.
    if (title.isEmpty() || title == note.title) return null
    val path = uniqueNotePath(
        existingPaths = existingPaths - note.path, // freeing our own path so it doesn't collide
        baseTitle = sanitizeNoteFileName(title),
        folderPrefix = prefixOf(folderOf(note.path)),
    )
    // The title keeps the trimmed user text while the path holds the sanitized name. "a/b" gives
    // the title "a/b" and the file "a-b.md".
    return note.copy(path = path, title = title, updatedAt = now)
}

/**
 * Move [note] to [targetFolder] (vault-relative; empty = root), keeping its filename and deduping
 * against [existingPaths]. Null when already in that folder — no-op, nothing to rewrite.
 */
fun movedNote(note: Note, targetFolder: String, existingPaths: Set<String>, now: Instant): Note? {
    // A root note's folder is "", so moving it to "" is a no-op.
    if (folderOf(note.path) == targetFolder) return null
    // The file name stem is kept, not the title, so a differing title survives the move.
    val base = note.path.substringAfterLast('/').removeSuffix(".md")
    val path = uniqueNotePath(
        existingPaths = existingPaths - note.path,
        baseTitle = base,
        folderPrefix = prefixOf(targetFolder),
    )
    return note.copy(path = path, updatedAt = now)
}

/** The notes inside [folder] (or any folder nested under it). */
fun notesInFolder(folder: String, notes: List<Note>): List<Note> =
    notes.filter { it.path.startsWith("$folder/") }

/**
 * The folder records to drop for a trashed [folder]: the folder itself plus every sub-folder, so
 * no empty husk is left behind.
 */
fun folderRecordsUnder(folder: String, folders: List<Folder>): List<String> =
    folders.filter { it.path == folder || it.path.startsWith("$folder/") }.map { it.path }

/**
 * Plan a whole-folder move: every note under [folder] moved to [targetFolder], keeping each
 * filename and deduping new paths against the evolving set of [notes] paths. Returns
 * `oldPath → moved note` for every note under [folder].
 */
fun movedFolderContents(folder: String, targetFolder: String, notes: List<Note>, now: Instant): List<Pair<String, Note>> {
    val paths = notes.mapTo(mutableSetOf()) { it.path }
    return notesInFolder(folder, notes).map { note ->
        paths.remove(note.path) // free the note's own old path for the dedup below
        val base = note.path.substringAfterLast('/').removeSuffix(".md")
        val path = uniqueNotePath(paths, base, prefixOf(targetFolder))
        // Reserving each new path makes later notes in the batch dedupe against it. Two "x.md"
        // files moving to "C" become "C/x.md" and "C/x 2.md", in list order.
        paths.add(path)
        note.path to note.copy(path = path, updatedAt = now)
    }
}
