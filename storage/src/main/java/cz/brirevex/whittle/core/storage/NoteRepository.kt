package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.parseTaskLinks
import cz.brirevex.whittle.core.model.parseWikilinks
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Repository for note-like vault content. Writes are file-first: the `.md` file is
 * written to the vault folder before SQLDelight is updated.
 */
class NoteRepository(
    private val database: WhittleDatabase,
    private val vaultFileStore: VaultFileStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Guards the vault file write and cache update pair, so that local edits
     * ([upsert], [delete]) and server changes ([applyFromServer],
     * [applyDeleteFromServer]) cannot interleave mid-pair.
     */
    internal val vaultLock = Mutex()

    /**
     * Re-emits the whole list whenever the query's tables change.
     */
    fun observeAll(): Flow<List<Note>> =
        database.notesQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toNote() } }

    suspend fun findByPath(path: String): Note? = withContext(ioDispatcher) {
        database.notesQueries.selectByPath(path).executeAsOneOrNull()?.toNote()
    }

    suspend fun allPaths(): List<String> = withContext(ioDispatcher) {
        database.notesQueries.selectAll().executeAsList().map { it.path }
    }

    /** Locked against [applyFromServer] (see [vaultLock]). */
    suspend fun upsert(note: Note) = withContext(ioDispatcher) {
        vaultLock.withLock {
            val normalized = note.normalized()
            // File first — if it throws, the cache is untouched.
            vaultFileStore.write(normalized.path, NoteMarkdownCodec.serialize(normalized))
            // One transaction, so the row, its links and the dirty mark are committed together or
            // not at all.
            database.transaction {
                writeNote(normalized)
                replaceLinks(normalized)
                database.syncMetaQueries.markDirty(normalized.path, EntityType.NOTE)
            }
        }
    }

    /** Locked against [applyFromServer] (see [vaultLock]). */
    suspend fun delete(path: String) = withContext(ioDispatcher) {
        vaultLock.withLock {
            // File first, as in upsert: if the delete throws, the cache still lists the note.
            vaultFileStore.delete(path)
            database.transaction {
                database.notesQueries.deleteByPath(path)
                database.noteLinksQueries.deleteBySource(path)
                // A delete is a queued change like any other.
                database.syncMetaQueries.markDirty(path, EntityType.NOTE)
            }
        }
    }

    /**
     * Applies a change that originated from outside the app. Unlike [upsert] the
     * file is not written (it is already on disk), and the path is marked dirty so
     * the change is pushed on the next sync cycle.
     */
    suspend fun applyExternalChange(note: Note) = withContext(ioDispatcher) {
        val normalized = note.normalized()
        database.transaction {
            writeNote(normalized)
            replaceLinks(normalized)
            database.syncMetaQueries.markDirty(normalized.path, EntityType.NOTE)
        }
    }

    /**
     * Removes a note whose file disappeared without the app doing it. The delete is
     * then pushed on the next sync cycle via the dirty path.
     */
    suspend fun applyExternalDelete(path: String) = withContext(ioDispatcher) {
        // No file call is needed because the file is already gone.
        database.transaction {
            database.notesQueries.deleteByPath(path)
            database.noteLinksQueries.deleteBySource(path)
            database.syncMetaQueries.markDirty(path, EntityType.NOTE)
        }
    }

    /**
     * Applies a note pulled from the server. Unlike [applyExternalChange] this does
     * not mark the item dirty; it writes the vault file first and records [version]
     * as the item's base version.
     *
     * Locked against [upsert]/[delete] (see [vaultLock]).
     */
    suspend fun applyFromServer(note: Note, version: Long) = withContext(ioDispatcher) {
        vaultLock.withLock {
            val normalized = note.normalized()
            // File first for the same reason as upsert: a throw leaves the cache untouched.
            vaultFileStore.write(normalized.path, NoteMarkdownCodec.serialize(normalized))
            database.transaction {
                writeNote(normalized)
                replaceLinks(normalized)
                database.noteSyncVersionsQueries.upsert(normalized.path, version)
            }
        }
    }

    /** Records the server-assigned version for [path]. */
    suspend fun confirmVersion(path: String, version: Long) {
        withContext(ioDispatcher) {
            database.noteSyncVersionsQueries.upsert(path, version)
        }
    }

    /**
     * Removes a note the server deleted. Like [applyFromServer] this does not mark
     * the item dirty.
     *
     * Locked against [upsert]/[delete] (see [vaultLock]).
     */
    suspend fun applyDeleteFromServer(path: String) = withContext(ioDispatcher) {
        vaultLock.withLock {
            vaultFileStore.delete(path)
            database.transaction {
                database.notesQueries.deleteByPath(path)
                database.noteLinksQueries.deleteBySource(path)
                // The base version is dropped too, so baseVersion returns null for this path
                // afterwards.
                database.noteSyncVersionsQueries.deleteByPath(path)
            }
        }
    }

    /**
     * Normalized like the stored targets, so "Plan" and " plan" find the same backlinks.
     */
    suspend fun findBacklinks(title: String): List<String> = withContext(ioDispatcher) {
        database.noteLinksQueries.selectBacklinksForTitle(normalizeTitle(title)).executeAsList()
    }

    /** The base version stored for this path, or null if none is recorded. */
    suspend fun baseVersion(path: String): Long? = withContext(ioDispatcher) {
        // Null means no server version has been recorded, either through applyFromServer or
        // confirmVersion.
        database.noteSyncVersionsQueries.selectVersion(path).executeAsOneOrNull()
    }

    /**
     * The title is always taken from the path, and the outbound links are always parsed again from
     * rawMarkdown. Values the caller set for either are dropped, so the file, the row and the link
     * table cannot disagree.
     */
    private fun Note.normalized(): Note = copy(
        title = NoteMarkdownCodec.titleFromPath(path),
        outboundLinks = parseWikilinks(rawMarkdown),
    )

    private fun writeNote(note: Note) {
        database.notesQueries.insertOrReplace(
            note.path,
            note.title,
            note.frontmatter,
            note.rawMarkdown,
            note.tags,
            note.linkedTaskIds,
            note.projectId,
            note.updatedAt,
        )
    }

    /**
     * Old rows for this source are deleted first, so links removed from the text do not linger. A
     * note with no links ends up with no rows. The raw target is kept next to its normalized form.
     */
    private fun replaceLinks(note: Note) {
        database.noteLinksQueries.deleteBySource(note.path)
        note.outboundLinks.forEach { targetTitle ->
            database.noteLinksQueries.insert(
                note.path,
                normalizeTitle(targetTitle),
                targetTitle,
            )
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT so matching does not depend on the device locale, e.g.
     * "  Project Plan " becomes "project plan". Stored link targets and backlink lookups must both
     * go through this.
     */
    private fun normalizeTitle(title: String): String =
        title.trim().lowercase(Locale.ROOT)
}

/**
 * Links are reparsed from the markdown. Task ids are the stored set plus any found in the text.
 */
internal fun Notes.toNote(): Note =
    Note(
        path = path,
        title = title,
        frontmatter = frontmatter,
        rawMarkdown = rawMarkdown,
        outboundLinks = parseWikilinks(rawMarkdown),
        tags = tags,
        linkedTaskIds = linkedTaskIds + parseTaskLinks(rawMarkdown),
        projectId = projectId,
        updatedAt = updatedAt,
    )
