package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.sync.vault.VaultNote
import cz.brirevex.whittle.ui.NewNotePlan
import cz.brirevex.whittle.ui.cleanFolderPath
import cz.brirevex.whittle.ui.planNewNote
import kotlin.time.Instant

/**
 * Conversions between a plaintext `Note` and a `VaultNote`. Title, folder, tags and
 * body are carried over; dates are not, the target side starts with `now`.
 */

/** A plaintext [Note] moved into the vault; the vault id is left empty (a new record). */
fun Note.toVaultNote(now: Instant): VaultNote = VaultNote(
    id = "",
    title = title,
    markdown = rawMarkdown,
    folder = path.substringBeforeLast('/', ""),
    tags = tags,
    updatedAt = now,
)

/** A vault note coming back as a plaintext note. Uses [planNewNote] to place it in
 *  its folder, then carries over the body and tags; a blank title becomes [untitled]. */
fun VaultNote.toNewNote(
    notes: List<Note>,
    folders: List<Folder>,
    now: Instant,
    untitled: String = "Untitled",
): NewNotePlan {
    // A blank title falls back to untitled before planning, so the plan never receives an empty
    // title.
    val plan = planNewNote(
        title = title.ifBlank { untitled },
        folder = cleanFolderPath(folder), projectId = null, notes = notes, folders = folders, now = now,
    )
    // The planned note is kept; only its body and tags are replaced with the vault's. The folders
    // the plan found missing pass through unchanged.
    return NewNotePlan(plan.note.copy(rawMarkdown = markdown, tags = tags), plan.missingFolders)
}
