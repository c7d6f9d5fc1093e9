package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.sync.account.DeviceRejectedException
import cz.brirevex.whittle.core.sync.account.throwIfDeviceRejected
import cz.brirevex.whittle.core.sync.account.whittleAuth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Delta synchronization engine.
 *
 * Each run consists of two phases:
 * 1. Push — local dirty entities (tasks, projects, notes, folders) are sent to the server
 *    via POST `$baseUrl/sync`; the note results of the push are applied locally.
 * 2. Pull — remote changes since the last known version are fetched via GET `$baseUrl/sync`
 *    and applied locally.
 *
 * Every request carries both the id token and the per-device token, supplied by providers.
 *
 * Runs of [syncNow] are serialized by [syncMutex].
 *
 * @param domains source of the sync domains enabled for the active plan, re-read on each run.
 *   Domains newly enabled since the last run reset the delta watermark, so the following
 *   pull fetches everything from the start.
 * @param onPlanRefused invoked when the server reports blocked domains.
 */
public class SyncEngine(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val deviceId: String,
    private val taskRepository: TaskRepository,
    private val projectRepository: ProjectRepository,
    private val noteRepository: NoteRepository,
    private val folderRepository: FolderRepository,
    private val syncMetaRepository: LocalSyncMetaRepository,
    private val idTokenProvider: suspend () -> String,
    // No device token by default: whittleAuth then omits the device header instead of sending it
    // empty.
    private val deviceTokenProvider: suspend () -> String? = ::nullString,
    private val onDeviceRejected: (DeviceRejectedException) -> Unit = {},
    private val isReady: suspend () -> Boolean = ::alwaysTrue,
    private val domains: suspend () -> Set<SyncDomain> = ::allSyncDomains,
    private val onPlanRefused: () -> Unit = {},
) {

    private val _status = MutableStateFlow(SyncStatus.OK)
    public val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private val syncMutex = Mutex()

    /**
     * The domain set seen by the previous sync run; used to detect domains enabled since then.
     */
    private var lastDomains: Set<SyncDomain>? = null

    /**
     * Runs one full sync cycle (push + pull) in a serialized critical section guarded by
     * [syncMutex].
     *
     * Returns immediately (without throwing) when [isReady] reports false. A rejected device
     * is reported to [onDeviceRejected]; any other error is classified and surfaced via
     * [status]. Only cancellation is rethrown.
     */
    public suspend fun syncNow() {
        // The callbacks onDeviceRejected and onPlanRefused run while this lock is held. Because
        // Mutex is not reentrant, a callback that calls syncNow would suspend forever.
        syncMutex.withLock {
            // Skip silently if the account is not ready yet.
            if (!isReady()) return@withLock
            try {
                val enabledDomains = domains()
                val previous = lastDomains
                // No reset happens on the first run of an engine instance, since lastDomains lives
                // only in memory. Only additions count. For example, {TASKS} then {TASKS, NOTES}
                // leaves {NOTES}, so the watermark drops to 0. {TASKS, NOTES} then {TASKS} resets
                // nothing.
                if (previous != null && (enabledDomains - previous).isNotEmpty()) {
                    // A domain was enabled since the last run: reset the delta watermark
                    // so the pull re-fetches everything.
                    syncMetaRepository.setLastKnownVersion(0L)
                }
                // This is recorded before push and pull can fail. The reset to 0 is already
                // stored, so a failed run still leaves the next pull starting from the beginning.
                lastDomains = enabledDomains
                // lastDomains is now empty, so re-enabling any domain later counts as newly
                // enabled and resets the watermark.
                if (enabledDomains.isEmpty()) {
                    // No enabled domain on the active plan: nothing to push or pull.
                    _status.value = SyncStatus.PLAN_INACTIVE
                    return@withLock
                }
                // Push runs first. If it throws, pull is skipped and status becomes the classified
                // error; OK is set only when both phases finish.
                push(enabledDomains)
                pull(enabledDomains)
                _status.value = SyncStatus.OK
            } catch (e: CancellationException) {
                // This catch must stay ahead of the Exception catch below. Otherwise coroutine
                // cancellation would be swallowed and turned into a sync status instead of
                // propagating.
                throw e
            } catch (e: DeviceRejectedException) {
                // The status is left unchanged on a device rejection.
                onDeviceRejected(e)
            } catch (e: Exception) {
                _status.value = classifySyncError(e)
            }
        }
    }

    /** Pushes the local dirty entities of the enabled domains. */
    private suspend fun push(domains: Set<SyncDomain>) {
        val tasksEnabled = SyncDomain.TASKS in domains
        val notesEnabled = SyncDomain.NOTES in domains

        val taskDirtyIds = if (tasksEnabled) syncMetaRepository.dirtyIds(EntityType.TASK) else emptyList()
        // Projects are pushed whenever any domain is enabled.
        val projectDirtyIds = if (domains.isEmpty()) emptyList() else syncMetaRepository.dirtyIds(EntityType.PROJECT)
        val noteDirtyIds = if (notesEnabled) syncMetaRepository.dirtyIds(EntityType.NOTE) else emptyList()
        // Folders follow the NOTES domain and have no domain of their own.
        val folderDirtyIds = if (notesEnabled) syncMetaRepository.dirtyIds(EntityType.FOLDER) else emptyList()

        // With nothing dirty, no POST is sent, so a push-side blocked report cannot occur on this
        // run.
        if (taskDirtyIds.isEmpty() && projectDirtyIds.isEmpty() && noteDirtyIds.isEmpty() && folderDirtyIds.isEmpty()) return

        val taskUpserts = mutableListOf<Task>()
        val taskDeletes = mutableListOf<String>()
        for (id in taskDirtyIds) {
            val task = taskRepository.findById(id)
            // A dirty id with no local row is sent as a delete.
            if (task != null) taskUpserts += task else taskDeletes += id
        }

        val projectUpserts = mutableListOf<Project>()
        val projectDeletes = mutableListOf<String>()
        for (id in projectDirtyIds) {
            val project = projectRepository.findById(id)
            if (project != null) projectUpserts += project else projectDeletes += id
        }

        val noteUpserts = mutableListOf<NoteUpsertItem>()
        val noteDeletes = mutableListOf<NoteDeleteItem>()
        for (path in noteDirtyIds) {
            // The base version is sent with both upserts and deletes.
            val baseVersion = noteRepository.baseVersion(path)
            val note = noteRepository.findByPath(path)
            if (note != null) noteUpserts += NoteUpsertItem(note, baseVersion)
            else noteDeletes += NoteDeleteItem(path, baseVersion)
        }

        val folderUpserts = mutableListOf<Folder>()
        val folderDeletes = mutableListOf<String>()
        for (path in folderDirtyIds) {
            val folder = folderRepository.findByPath(path)
            if (folder != null) folderUpserts += folder else folderDeletes += path
        }

        val httpResponse = httpClient.post("$baseUrl/sync") {
            whittleAuth(idToken = idTokenProvider(), deviceToken = deviceTokenProvider())
            contentType(ContentType.Application.Json)
            setBody(
                SyncPushRequest(
                    deviceId = deviceId,
                    taskUpserts = taskUpserts,
                    taskDeletes = taskDeletes,
                    projectUpserts = projectUpserts,
                    projectDeletes = projectDeletes,
                    noteUpserts = noteUpserts,
                    noteDeletes = noteDeletes,
                    folderUpserts = folderUpserts,
                    folderDeletes = folderDeletes
                )
            )
        }
        // Rejection is checked before the body is decoded as SyncResponse.
        httpResponse.throwIfDeviceRejected()
        val response = httpResponse.body<SyncResponse>()

        // Dirty markers of blocked domains are kept. Project dirty ids are cleared
        // unless every domain is blocked.
        val blocked = response.blocked.toSet()
        if (blocked.isNotEmpty()) onPlanRefused()
        // A blocked domain keeps its dirty markers, so those entities are sent again on the next
        // run. So does a task or project changed while the request was in flight: only a row still
        // as it was sent has its marker cleared, and the pull below leaves it alone.
        if (SyncDomain.TASKS !in blocked) {
            taskDirtyIds.forEach { id ->
                if (taskRepository.findById(id) == taskUpserts.find { it.id == id }) syncMetaRepository.clearDirty(id)
            }
        }
        if (!blocked.containsAll(SyncDomain.entries)) {
            projectDirtyIds.forEach { id ->
                if (projectRepository.findById(id) == projectUpserts.find { it.id == id }) syncMetaRepository.clearDirty(id)
            }
        }
        // When NOTES is blocked, folder markers stay and the note results are not applied.
        if (SyncDomain.NOTES in blocked) return

        folderDirtyIds.forEach { syncMetaRepository.clearDirty(it) }

        // Note dirty markers are resolved from the note results of the push response.
        val pushedNotesByPath: Map<String, Note> = noteUpserts.associate { it.note.path to it.note }
        applyNotePushResults(response.notes, pushedNotesByPath)
    }

    /**
     * Folds the push-response note results back into local storage.
     *
     * For a pushed note whose local copy changed while the request was in flight (it still
     * exists and no longer equals what was sent), only the server version is confirmed; the
     * local edit and its dirty marker stay. Otherwise the path's dirty marker is cleared and
     * the server note is applied, or deleted locally when the server returned none. For a
     * conflict copy the server note is applied and the original path's dirty marker cleared.
     */
    private suspend fun applyNotePushResults(
        results: List<SyncedNoteDto>,
        pushedNotesByPath: Map<String, Note>,
    ) {
        for (item in results) {
            if (item.conflictOf == null) {
                val pushed = pushedNotesByPath[item.path]
                val echoesLocalEdit =
                    pushed != null && item.note != null &&
                    noteRepository.findByPath(item.path).let { it != null && it != pushed }

                // Here the path was upserted in this push and still exists locally, but its
                // content differs from what was sent.
                if (echoesLocalEdit) {
                    // A newer local edit landed while the request was in flight: confirm
                    // only the server version and keep the local note and its dirty marker.
                    noteRepository.confirmVersion(item.path, item.version)
                } else {
                    // A local note deleted while the request was in flight is not an echo. The
                    // server note is applied here.
                    syncMetaRepository.clearDirty(item.path)
                    if (item.note != null) noteRepository.applyFromServer(item.note, item.version)
                    else noteRepository.applyDeleteFromServer(item.path)
                }
            } else {
                // Conflict copy: store the server note and clear the original path's dirty marker.
                item.note?.let { noteRepository.applyFromServer(it, item.version) }
                // Only the original path's marker is cleared; the note stored at that path is not
                // changed here.
                syncMetaRepository.clearDirty(item.conflictOf)
            }
        }
    }

    /** Pulls what changed on the server since the last known version, for the enabled domains. */
    private suspend fun pull(domains: Set<SyncDomain>) {
        // Without an enabled domain there is nothing to pull.
        if (domains.isEmpty()) return
        val since = syncMetaRepository.lastKnownVersion()
        val response = fetch(since)

        // A task or project still marked dirty holds a local edit the server hasn't had yet; the
        // next push sends it, so the server's copy doesn't overwrite it here.
        val dirtyTasks = syncMetaRepository.dirtyIds(EntityType.TASK)
        val dirtyProjects = syncMetaRepository.dirtyIds(EntityType.PROJECT)
        if (SyncDomain.TASKS in domains) {
            for (item in response.tasks.filterNot { it.id in dirtyTasks }) {
                if (item.task != null) taskRepository.applyFromServer(item.task)
                else taskRepository.applyDeleteFromServer(item.id)
            }
        }

        // Projects are applied for any non-empty domain set, matching how they are pushed.
        for (item in response.projects.filterNot { it.id in dirtyProjects }) {
            if (item.project != null) projectRepository.applyFromServer(item.project)
            else projectRepository.applyDeleteFromServer(item.id)
        }

        if (SyncDomain.NOTES in domains) {
            for (item in response.notes) {
                if (item.note != null) noteRepository.applyFromServer(item.note, item.version)
                else noteRepository.applyDeleteFromServer(item.path)
            }

            for (item in response.folders) {
                if (item.folder != null) folderRepository.applyFromServer(item.folder)
                else folderRepository.applyDeleteFromServer(item.path)
            }
        }

        // An enabled domain was blocked: report it instead of advancing the delta
        // watermark past data that was never applied.
        if (response.blocked.any { it in domains }) {
            // Returning here keeps the old watermark, so the next pull asks for the same since
            // value again.
            onPlanRefused()
            return
        }
        // This is reached only after every apply has succeeded. If any apply throws, the same
        // delta is fetched again next run.
        syncMetaRepository.setLastKnownVersion(response.latestVersion)
    }

    /** GET since-watermark delta. */
    private suspend fun fetch(since: Long): SyncResponse {
        val httpResponse = httpClient.get("$baseUrl/sync") {
            whittleAuth(idToken = idTokenProvider(), deviceToken = deviceTokenProvider())
            parameter("since", since)
        }
        httpResponse.throwIfDeviceRejected()
        return httpResponse.body<SyncResponse>()
    }

    /**
     * One delta fetch from the start (`since=0`) producing a view of the remote state.
     * Applies nothing locally and does not advance the watermark.
     *
     * Deleted notes are left out; `noteVersions` maps each live note path to its version.
     */
    public suspend fun fetchRemoteSnapshot(): RemoteSnapshot {
        // This does not take syncMutex, so it may overlap a running syncNow.
        val response = fetch(since = 0)
        // Entries with a null note are deletions; dropping them keeps deleted paths out of
        // noteVersions. If a path repeats, associate keeps its last version.
        val liveNotes = response.notes.filter { it.note != null }
        return RemoteSnapshot(
            tasks = response.tasks.mapNotNull { it.task },
            projects = response.projects.mapNotNull { it.project },
            notes = liveNotes.mapNotNull { it.note },
            noteVersions = liveNotes.associate { it.path to it.version },
            folders = response.folders.mapNotNull { it.folder },
        )
    }
}

/**
 * Always returns null; being suspend, it needs a coroutine caller.
 */
internal suspend fun nullString(): String? = null

/**
 * Always returns true; being suspend, it needs a coroutine caller.
 */
internal suspend fun alwaysTrue(): Boolean = true

/** Every sync domain. */
internal suspend fun allSyncDomains(): Set<SyncDomain> = SyncDomain.entries.toSet()
