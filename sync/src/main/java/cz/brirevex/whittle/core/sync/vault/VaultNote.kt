package cz.brirevex.whittle.core.sync.vault

import kotlin.time.Instant

/**
 * Fully-downloaded Vault note with its Markdown content.
 *
 * [folder] defaults to empty and [kind] defaults to [KIND_NOTE].
 */
data class VaultNote(
    val id: String,
    val title: String,
    val markdown: String,
    val folder: String = "",
    val tags: Set<String> = emptySet(),
    val updatedAt: Instant,
    val kind: String = KIND_NOTE,
) {
    /**
     * Only an exact "folder" kind counts as a folder; any other or unknown kind is treated as a
     * note.
     */
    val isFolder: Boolean get() = kind == KIND_FOLDER

    companion object {
        const val KIND_NOTE = "note"
        const val KIND_FOLDER = "folder"
    }
}
