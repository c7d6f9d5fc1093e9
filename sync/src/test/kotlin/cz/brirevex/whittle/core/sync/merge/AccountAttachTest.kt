/*
 * Tests how AccountAttach binds local data to a signed-in account. prepare reports whether a merge
 * is needed, and applyMerge folds local data into the account through a sync engine whose server
 * always holds one task. Afterwards the owner record decides whether a later uid is the same
 * account or another one.
 */
package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.DataOwnerRepository
import cz.brirevex.whittle.core.storage.FileVaultFileStore
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.sync.SyncEngine
import cz.brirevex.whittle.core.sync.json
import cz.brirevex.whittle.core.sync.memoryDatabase
import cz.brirevex.whittle.core.sync.mockClient
import java.io.File
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Instant

class AccountAttachTest {
    @TempDir lateinit var vault: File

    @Test
    fun duplicateLocalTaskIsMergedIntoTheAccountAndOwnerBound() = runTest {
        val db = memoryDatabase()
        val tasks = TaskRepository(db)
        val projects = ProjectRepository(db)
        val notes = NoteRepository(db, FileVaultFileStore { vault })
        val folders = FolderRepository(db)
        val meta = LocalSyncMetaRepository(db)
        val owner = DataOwnerRepository(db)
        val engine = SyncEngine(
            mockClient {
                json("""{"latestVersion":3,"tasks":[{"id":"r1","version":3,"deletedAt":null,
                    "task":{"id":"r1","title":"Buy milk","createdAt":"2025-01-01T00:00:00Z","updatedAt":"2025-01-01T00:00:00Z"}}]}""")
            },
            "http://sync.test", "install-1", tasks, projects, notes, folders, meta, { "id-1" },
        )
        val attach = AccountAttach(tasks, projects, notes, folders, meta, owner, engine, wipeLocal = {})
        val at = Instant.parse("2025-02-01T00:00:00Z")
        // It has the same title as r1, so the merge treats it as a duplicate.
        tasks.upsert(Task(id = "l1", title = "Buy milk", createdAt = at, updatedAt = at))

        val state = assertIs<AttachState.NeedsMerge>(attach.prepare("u1", "a@b.c"))
        attach.applyMerge(state.plan, "u1", "a@b.c")

        // The duplicate local task is gone instead of uploaded.
        assertNull(tasks.findById("l1"))
        assertEquals("u1", owner.owner()?.uid)
        // Once bound, the same uid attaches with no merge.
        assertEquals(AttachState.Attached, attach.prepare("u1", "a@b.c"))
        // A different uid is refused and told which email owns the local data.
        assertEquals(AttachState.OtherAccount("a@b.c"), attach.prepare("u2", null))
    }
}
