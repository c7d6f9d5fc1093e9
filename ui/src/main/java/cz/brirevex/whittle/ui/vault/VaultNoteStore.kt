package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.parseWikilinks
import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultNote
import cz.brirevex.whittle.ui.cleanFolderPath
import cz.brirevex.whittle.ui.uniqueNotePath
import kotlin.time.Clock

/**
 * Presents the synced vault records as the note/folder model the UI renders
 * and maps mutations back onto vault records. Writes are handed to [run] as
 * suspend blocks that call the [VaultController].
 */
class VaultNoteStore(
    private val vault: VaultController,
    items: List<VaultNote>,
    private val run: (suspend () -> Unit) -> Unit,
    private val untitled: String = "Untitled",
) {
    /**
     * Fixed when the store is built, so writes sent through run never show up in this store's
     * lookups.
     */
    private val byPath: Map<String, VaultNote>

    val notes: List<Note>
    val folders: List<Folder>

    /** Folder-marker records (save/delete). */
    private val folderItems = items.filter { it.isFolder }

    init {
        val taken = LinkedHashSet<String>()
        val mapped = LinkedHashMap<String, VaultNote>()

        // Vault records ordered by (folder, title, id) so that records sharing a
        // title always get the same unique path, whatever order they arrive in.
        items.filterNot { it.isFolder }
            .sortedWith(
                compareBy({ it.folder.lowercase() }, { it.title.lowercase() }, { it.id }),
            )
            .forEach { item ->
                val folder = cleanFolderPath(item.folder)
                val prefix = if (folder.isEmpty()) "" else "$folder/"
                // Blank titles become the untitled label, and '/' turns into '-' so a title cannot
                // add a folder level. Every path already assigned is passed in, so no two records
                // share a path.
                val path = uniqueNotePath(taken, item.title.ifBlank { untitled }.replace('/', '-'), prefix)
                taken += path
                mapped[path] = item
            }
        byPath = mapped

        // Notes keep the sorted (folder, title, id) order of the mapping.
        notes = mapped.map { (path, item) ->
            Note(
                path = path,
                title = titleOf(path),
                rawMarkdown = item.markdown,
                outboundLinks = parseWikilinks(item.markdown),
                tags = item.tags,
                updatedAt = item.updatedAt,
            )
        }

        // Folders come from the folder-marker records only.
        folders = items.filter { it.isFolder }
            .map { cleanFolderPath(it.folder) }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { Folder(it, Clock.System.now()) }
    }

    fun find(path: String): Note? = notes.find { it.path == path }

    /**
     * Matches link targets against the title ignoring case; the result is a list of note paths.
     */
    fun backlinks(title: String): List<String> = notes
        .filter { n -> n.outboundLinks.any { it.equals(title, ignoreCase = true) } }
        .map { it.path }

    /** Update or insert under the note's own path. */
    fun save(note: Note) = replace(note.path, note)

    /** Body/title/path/tags edit. The record at [oldPath] (or a fresh one) gets
     *  the title, folder, markdown and tags of [note]; nothing is saved when the
     *  existing record is unchanged. */
    fun replace(oldPath: String, note: Note) {
        val prev = byPath[oldPath]
        // A path not in byPath gets a blank record, and only the fields copied below come from the
        // note.
        val base = prev ?: VaultNote(id = "", title = "", markdown = "", updatedAt = note.updatedAt)
        // The title and folder come from note.path, not note.title.
        val newTitle = titleOf(note.path)
        val newFolder = folderOf(note.path)
        val changed = base.copy(
            title = newTitle,
            markdown = note.rawMarkdown,
            folder = newFolder,
            tags = note.tags,
        )
        // Only an existing, unchanged record is skipped; a new record is always saved. Only title,
        // markdown, folder and tags are compared, so a change to updatedAt alone writes nothing.
        if (prev != null && changed == prev) return
        run { vault.save(changed) }
    }

    /** Creation at the note's final path. */
    fun create(note: Note) = replace(note.path, note)

    fun delete(path: String) {
        // An unknown path does nothing.
        val id = byPath[path]?.id ?: return
        run { vault.delete(id) }
    }

    /** Create a folder = write a folder-marker record. Does nothing for an
     *  empty path or when a folder with that path already exists. */
    fun createFolder(path: String) {
        val clean = cleanFolderPath(path)
        // Compared against the folders known when the store was built.
        if (clean.isEmpty() || folders.any { it.path == clean }) return
        run {
            vault.save(
                VaultNote(
                    id = "",
                    title = "",
                    markdown = "",
                    folder = clean,
                    updatedAt = Clock.System.now(),
                    kind = VaultNote.KIND_FOLDER,
                ),
            )
        }
    }

    /** Delete logical folders: remove their folder-marker records from the vault. */
    fun deleteFolders(paths: Collection<String>) {
        // Entries in paths must already be in cleaned form to match.
        val markers = folderItems.filter { cleanFolderPath(it.folder) in paths }
        if (markers.isEmpty()) return
        run { markers.forEach { vault.delete(it.id) } }
    }

    fun vaultNote(path: String): VaultNote? = byPath[path]

    /** Reverse lookup (id → current path). */
    fun pathOf(id: String): String? = byPath.entries.find { it.value.id == id }?.key
}

/** The vault file's folder components, no leading slash (`""` at the root). */
internal fun folderOf(path: String): String = path.substringBeforeLast('/', "")

/** The title shown in listings -- the file name without its `.md`. */
internal fun titleOf(path: String): String = path.substringAfterLast('/').removeSuffix(".md")
