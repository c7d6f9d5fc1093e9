/*
 * Runs the storage layer against real SQLite files and a temporary vault folder: note upsert,
 * lookup, backlinks and delete; reconciling after outside edits; the folder watcher; migration of
 * an older schema; and the export ZIP. Each test instance points user.home at a fresh temporary
 * directory, under which the database is opened, as the migration test shows by writing
 * .whittle/whittle.db there first. After each test the old user.home comes back and the directory
 * is deleted.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout

class StorageTest {
    private val home = Files.createTempDirectory("whittle-home").toFile()
    private val vault = File(home, "vault").apply { mkdirs() }
    private val oldHome = System.getProperty("user.home")
    private val t0 = Instant.parse("2026-02-01T10:00:00Z")

    /**
     * Set in the constructor, before any test body, so every DatabaseDriverFactory made in a test
     * finds its file under the temporary home.
     */
    init { System.setProperty("user.home", home.path) }

    @AfterTest
    fun cleanUp() {
        System.setProperty("user.home", oldHome)
        home.deleteRecursively()
    }

    private fun openDatabase(): Pair<DatabaseDriverFactory, WhittleDatabase> {
        val factory = DatabaseDriverFactory()
        return factory to createWhittleDatabase(factory.createDriver())
    }

    @Test
    fun notesAreWrittenFileFirstAndReadBackWithLinksAndBacklinks() = runTest {
        val (factory, db) = openDatabase()
        assertTrue(factory.isNewDatabase)
        val store = VaultFileStore { vault }
        val notes = NoteRepository(db, store)
        // The title passed is not kept: the saved title comes from the file name, and outbound
        // links, linked task ids and backlinks come from rawMarkdown.
        notes.upsert(Note(path = "work/Plan.md", title = "ignored", rawMarkdown = "See [[Budget]] and [[task:t1]]",
            tags = setOf("a", "b"), projectId = "p1", updatedAt = t0))
        val saved = notes.findByPath("work/Plan.md")!!
        assertEquals("Plan", saved.title)
        assertEquals(listOf("Budget"), saved.outboundLinks)
        assertEquals(setOf("t1"), saved.linkedTaskIds)
        assertEquals("p1", saved.projectId)
        // Tags are written into the file's frontmatter as a comma-separated list.
        assertTrue(File(vault, "work/Plan.md").readText().contains("tags: a, b"))
        // Backlink lookup ignores surrounding spaces and case: " budget " finds the note that
        // links to [[Budget]].
        assertEquals(listOf("work/Plan.md"), notes.findBacklinks(" budget "))
        assertEquals(listOf("work/Plan.md"), LocalSyncMetaRepository(db).dirtyIds(EntityType.NOTE))
        // an invalid path throws before the database is touched
        assertFailsWith<Exception> { notes.upsert(saved.copy(path = "../outside.md")) }
        notes.delete("work/Plan.md")
        assertNull(notes.findByPath("work/Plan.md"))
        assertFalse(File(vault, "work/Plan.md").exists())
    }

    @Test
    fun reconcileImportsChangesDeletesAndKeepsTheProject() = runTest {
        val (_, db) = openDatabase()
        val store = VaultFileStore { vault }
        val notes = NoteRepository(db, store)
        val reconciler = VaultReconciler(store, notes)
        // Kept.md starts with a projectId. The file is then rewritten outside the repository with
        // frontmatter tags, and a file with an upper-case .MD extension appears in a subfolder.
        notes.upsert(Note(path = "Kept.md", title = "Kept", rawMarkdown = "old", projectId = "p1", updatedAt = t0))
        File(vault, "Kept.md").writeText("---\ntags: x\n---\n\nedited outside")
        File(vault, "sub").mkdirs()
        File(vault, "sub/New.MD").writeText("hello [[Kept]]")
        reconciler.reconcileFull()
        // A full reconcile imports both files, accepts .MD in any case and stores paths relative
        // to the vault with forward slashes.
        assertEquals(listOf("Kept.md", "sub/New.MD"), notes.allPaths().sorted())
        val kept = notes.findByPath("Kept.md")!!
        assertEquals("edited outside", kept.rawMarkdown)
        assertEquals(setOf("x"), kept.tags)
        // projectId is not in the file, so reconcile keeps the value already in the database.
        assertEquals("p1", kept.projectId)
        File(vault, "sub/New.MD").delete()
        reconciler.reconcileOne("sub/New.MD")
        assertEquals(listOf("Kept.md"), notes.allPaths())
        // an empty folder (e.g. a missing vault) does not wipe the database
        File(vault, "Kept.md").delete()
        reconciler.reconcileFull()
        assertEquals(listOf("Kept.md"), notes.allPaths())
    }

    @Test
    fun watcherDropsTheNotesOfAFolderMovedOutOfTheVault() = runBlocking {
        val (_, db) = openDatabase()
        val store = VaultFileStore { vault }
        val notes = NoteRepository(db, store)
        val reconciler = VaultReconciler(store, notes)
        File(vault, "trip").mkdirs()
        File(vault, "trip/Day 1.md").writeText("sea")
        reconciler.reconcileFull()
        val seen = Channel<String>(Channel.UNLIMITED)
        // The callback reconciles each reported path before sending it, so a received path means
        // reconcileOne has finished for it.
        val watcher = VaultWatcher({ vault }) { reconciler.reconcileOne(it); seen.send(it) }
        watcher.start(this)
        // The test uses runBlocking, not runTest with its virtual clock, so this delay and the
        // timeout below take real time, which file-system events need.
        delay(1000) // the watcher registers the folders
        // Moving the folder out deletes no file inside the vault, yet the watcher reports the note
        // path that was in it.
        Files.move(File(vault, "trip").toPath(), File(home, "trip").toPath())
        assertEquals("trip/Day 1.md", withTimeout(10_000) { seen.receive() })
        watcher.stop()
        assertEquals(emptyList(), notes.allPaths())
    }

    @Test
    fun legacyDatabaseIsMigratedToTheCurrentSchema() = runTest {
        // Builds an older database by hand where the factory opens it: projects, localSyncMeta,
        // syncState and tasks, but no notes table.
        val file = File(home, ".whittle/whittle.db").apply { parentFile.mkdirs() }
        JdbcSqliteDriver("jdbc:sqlite:${file.path}").use { old ->
            old.execute(null, "CREATE TABLE projects (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, notePath TEXT)", 0)
            old.execute(null, "CREATE TABLE localSyncMeta (entityId TEXT NOT NULL PRIMARY KEY, entityType TEXT NOT NULL, dirty INTEGER NOT NULL)", 0)
            old.execute(null, "CREATE TABLE syncState (id INTEGER NOT NULL PRIMARY KEY, lastVersion INTEGER NOT NULL)", 0)
            old.execute(null, "CREATE TABLE tasks (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, description TEXT, notePath TEXT, parentTaskId TEXT, status TEXT NOT NULL, priority TEXT, dueDate TEXT, scheduledTime TEXT, recurrence TEXT, tags TEXT NOT NULL, projectId TEXT, createdAt TEXT NOT NULL, updatedAt TEXT NOT NULL, completedAt TEXT)", 0)
            old.execute(null, "INSERT INTO projects VALUES ('p1', 'Home', NULL)", 0)
            old.execute(null, "INSERT INTO tasks (id, title, status, tags, createdAt, updatedAt) VALUES ('t1', 'Old task', 'TODO', '[]', '2026-02-01T10:00:00Z', '2026-02-01T10:00:00Z')", 0)
        }
        val (factory, db) = openDatabase()
        // The existing file counts as not new, so it is migrated and its task and project rows
        // survive.
        assertFalse(factory.isNewDatabase)
        assertEquals("Old task", TaskRepository(db).findById("t1")!!.title)
        assertEquals(listOf("Home"), db.projectsQueries.selectAll().executeAsList().map { it.name })
        // A note with a projectId can be written and read back, so after migration the notes table
        // exists with that column.
        NoteRepository(db, VaultFileStore { vault }).upsert(Note(path = "A.md", title = "A", rawMarkdown = "x", projectId = "p1", updatedAt = t0))
        assertEquals("p1", NoteRepository(db, VaultFileStore { vault }).findByPath("A.md")!!.projectId)
        db.wipeAllLocalData()
        assertNull(TaskRepository(db).findById("t1"))
    }

    @Test
    fun exportZipHoldsDataCsvAndNotes() {
        val out = ByteArrayOutputStream()
        // The comma and quotes in the title make the CSV writer quote the field and double the
        // inner quotes.
        val task = Task(id = "t1", title = "Pay, \"now\"", projectId = "p1", createdAt = t0, updatedAt = t0)
        DataExport.write(out, listOf(task), listOf(Project(id = "p1", name = "Home")),
            listOf(Note(path = "a/B.md", title = "B", rawMarkdown = "body", updatedAt = t0)), emptyList(), t0)
        val entries = mutableMapOf<String, String>()
        ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().decodeToString() }
        }
        assertTrue(entries.keys.containsAll(listOf("README.txt", "tasks.json", "projects.json", "tasks.csv")))
        assertTrue(entries.keys.any { it.endsWith("a/B.md") })
        val csv = entries.getValue("tasks.csv")
        // The CSV begins with a UTF-8 byte order mark, ends lines with CRLF, and shows the project
        // by its name.
        assertTrue(csv.startsWith("\uFEFF") && "\r\n" in csv && "\"Pay, \"\"now\"\"\"" in csv && "Home" in csv)
        assertEquals("whittle-export-2026-02-01.zip", DataExport.fileName(t0))
    }
}
