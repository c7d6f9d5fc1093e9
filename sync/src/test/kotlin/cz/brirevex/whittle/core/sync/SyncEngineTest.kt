/*
 * Tests SyncEngine end to end against a mock HTTP server and an in-memory database. Local edits
 * are pushed with their base versions, and the server's answers and a following pull are written
 * back. The dirty markers and the version watermark in LocalSyncMetaRepository then show what was
 * settled. Each test builds its engines through one helper, which records every request and lets
 * the test script a reply from the request and its body. Plan blocks, empty plans and device
 * rejection are checked for what they send and what state they leave behind.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.FileVaultFileStore
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.AccountException
import cz.brirevex.whittle.core.sync.account.DeviceAlert
import cz.brirevex.whittle.core.sync.account.DeviceManager
import cz.brirevex.whittle.core.sync.account.DeviceRejectedException
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class SyncEngineTest {
    @TempDir lateinit var vault: File

    private val at = Instant.parse("2025-01-01T00:00:00Z")
    private val db = memoryDatabase()
    private val tasks = TaskRepository(db)
    private val projects = ProjectRepository(db)
    private val folders = FolderRepository(db)
    private val meta = LocalSyncMetaRepository(db)
    /**
     * This is lazy because JUnit injects the TempDir after the instance is built. Reading vault in
     * a plain initializer would hit the uninitialized lateinit.
     */
    private val notes by lazy { NoteRepository(db, FileVaultFileStore { vault }) }
    private val requests = mutableListOf<HttpRequestData>()

    /**
     * Builds an engine that records every request in requests and answers it through answer, which
     * gets the request and its body as text. All domains are active unless a test narrows them.
     */
    private fun engine(
        domains: Set<SyncDomain> = SyncDomain.entries.toSet(),
        onPlanRefused: () -> Unit = {},
        onDeviceRejected: (DeviceRejectedException) -> Unit = {},
        answer: suspend (HttpRequestData, String) -> Pair<HttpStatusCode, String>,
    ) = SyncEngine(
        httpClient = mockClient { request ->
            requests += request
            val (status, body) = answer(request, String(request.body.toByteArray()))
            json(body, status)
        },
        baseUrl = "http://sync.test",
        deviceId = "install-1",
        taskRepository = tasks,
        projectRepository = projects,
        noteRepository = notes,
        folderRepository = folders,
        syncMetaRepository = meta,
        idTokenProvider = { "id-1" },
        onDeviceRejected = onDeviceRejected,
        domains = { domains },
        onPlanRefused = onPlanRefused,
    )

    @Test
    fun pushKeepsLocalNoteAndStoresConflictCopyThenPulls() = runTest {
        tasks.upsert(Task(id = "t1", title = "Local", createdAt = at, updatedAt = at))
        notes.upsert(Note(path = "a.md", title = "a", rawMarkdown = "local", updatedAt = at))
        // Marks the note as known at server version 3, so the push must carry baseVersion 3 for
        // it.
        notes.confirmVersion("a.md", 3)
        var pushed = ""
        val engine = engine { request, body ->
            if (request.method == HttpMethod.Post) {
                pushed = body
                // The push answer returns a conflict copy of a.md at version 9 instead of
                // overwriting the local note.
                HttpStatusCode.OK to """{"latestVersion":9,"notes":[{"path":"a (conflict).md","version":9,
                    "deletedAt":null,"conflictOf":"a.md","note":{"path":"a (conflict).md","title":"a (conflict)",
                    "rawMarkdown":"local","updatedAt":"2025-01-01T00:00:00Z"}}]}"""
            } else {
                HttpStatusCode.OK to """{"latestVersion":10,"tasks":[{"id":"t2","version":10,"deletedAt":null,
                    "task":{"id":"t2","title":"Remote","createdAt":"2025-01-01T00:00:00Z","updatedAt":"2025-01-01T00:00:00Z"}}]}"""
            }
        }

        engine.syncNow()

        assertEquals(SyncStatus.OK, engine.status.value)
        assertTrue("\"baseVersion\":3" in pushed && "\"t1\"" in pushed, pushed)
        assertEquals("local", notes.findByPath("a.md")?.rawMarkdown)
        assertEquals("local", notes.findByPath("a (conflict).md")?.rawMarkdown)
        assertEquals(9L, notes.baseVersion("a (conflict).md"))
        assertTrue(meta.dirtyIds(EntityType.NOTE).isEmpty() && meta.dirtyIds(EntityType.TASK).isEmpty())
        assertNotNull(tasks.findById("t2"))
        assertEquals(10L, meta.lastKnownVersion())
        // The pull still asks from version 0, so the push's latestVersion of 9 does not move the
        // watermark before the pull. After the pull the watermark stands at 10.
        assertEquals("0", requests.last().url.parameters["since"])
        // No device token provider: the bearer goes out, the device header is left off.
        assertTrue(requests.all { it.headers["Authorization"] == "Bearer id-1" && it.headers["X-Whittle-Device"] == null })
    }

    @Test
    fun aTaskEditedWhileThePushIsInFlightStaysDirty() = runTest {
        tasks.upsert(Task(id = "t1", title = "Sent", createdAt = at, updatedAt = at))
        // The edit lands after the push body was read but before its answer arrives. The engine
        // must therefore keep t1 dirty instead of clearing the marker it just sent.
        engine { request, _ ->
            if (request.method == HttpMethod.Post) tasks.upsert(Task(id = "t1", title = "Edited", createdAt = at, updatedAt = at))
            // The pull echoes the pushed copy.
            HttpStatusCode.OK to """{"latestVersion":4,"tasks":[{"id":"t1","version":4,"deletedAt":null,
                "task":{"id":"t1","title":"Sent","createdAt":"2025-01-01T00:00:00Z","updatedAt":"2025-01-01T00:00:00Z"}}]}"""
        }.syncNow()
        assertEquals(listOf("t1"), meta.dirtyIds(EntityType.TASK))
        // The echoed pull copy titled Sent does not overwrite the newer local edit.
        assertEquals("Edited", tasks.findById("t1")?.title)
    }

    @Test
    fun blockedDomainKeepsItsMarkersAndWatermark() = runTest {
        tasks.upsert(Task(id = "t1", title = "Local", createdAt = at, updatedAt = at))
        notes.upsert(Note(path = "b.md", title = "b", rawMarkdown = "text", updatedAt = at))
        var refused = 0
        // Every request is told that NOTES is blocked, with latestVersion 4.
        engine(onPlanRefused = { refused++ }) { _, _ ->
            HttpStatusCode.OK to """{"latestVersion":4,"blocked":["NOTES"]}"""
        }.syncNow()

        // Tasks still sync and notes keep their dirty marker. The watermark stays at 0 instead of
        // taking the reported 4.
        assertEquals(2, refused)
        assertTrue(meta.dirtyIds(EntityType.TASK).isEmpty())
        assertEquals(listOf("b.md"), meta.dirtyIds(EntityType.NOTE))
        assertEquals(0L, meta.lastKnownVersion())

        // A plan with no domain sends nothing.
        requests.clear()
        val inactive = engine(domains = emptySet()) { _, _ -> error("no request expected") }
        inactive.syncNow()
        assertEquals(SyncStatus.PLAN_INACTIVE, inactive.status.value)
        assertTrue(requests.isEmpty())
    }

    @Test
    fun rejectedDeviceRaisesAlertAndAccountCallsFail() = runTest {
        val devices = DeviceManager(MemorySecretStore(), { "install-1" }, { "" }, "desktop")
        val rejected = """{"error":"device_revoked","message":"Device revoked"}"""
        // Every call answers 401 with a device error body, which the engine passes to
        // onDeviceRejected.
        val engine = engine(onDeviceRejected = { devices.onRejected(it) }) { _, _ ->
            HttpStatusCode.Unauthorized to rejected
        }
        engine.syncNow()
        assertEquals(DeviceAlert.REVOKED, devices.alert.value)
        // The rejection is reported through the callback, and the sync status does not become an
        // error.
        assertEquals(SyncStatus.OK, engine.status.value)

        // The account client: a device body is a rejection, anything else a plain failure.
        var status = HttpStatusCode.Forbidden
        // The base URL ends in two slashes, yet the failure message below shows a single-slash
        // path.
        val account = AccountClient(mockClient { request ->
            requests += request
            json(if (status == HttpStatusCode.Forbidden) rejected else "{}", status)
        }, "http://account.test//", { "id-1" }, { "device-1" })
        // A 403 with a device body becomes DeviceRejectedException, carrying the server's error
        // code.
        assertEquals("device_revoked", assertFailsWith<DeviceRejectedException> { account.plan() }.error)
        status = HttpStatusCode.InternalServerError
        // A 500 with a plain body becomes AccountException, naming the path and the status.
        val failure = assertFailsWith<AccountException> { account.plan() }
        assertTrue(failure.message!!.startsWith("/account/entitlements failed: 500"), failure.message)
        assertEquals("device-1", requests.last().headers["X-Whittle-Device"])
        // After a revocation the device manager holds no device token.
        assertNull(devices.token())
    }
}
