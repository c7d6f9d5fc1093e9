// Stand-in written for local runs and tests: the /sync push and pull of the program's server. Items are kept in memory
// per account under one version counter; domains outside the account's plan are refused and reported as `blocked`.
package cz.brirevex.whittle.stubs

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.SyncPushRequest
import cz.brirevex.whittle.core.sync.SyncResponse
import cz.brirevex.whittle.core.sync.SyncedFolderDto
import cz.brirevex.whittle.core.sync.SyncedNoteDto
import cz.brirevex.whittle.core.sync.SyncedProjectDto
import cz.brirevex.whittle.core.sync.SyncedTaskDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlin.time.Instant

/** One stored item: its latest [value], or null with [deletedAt] for a deletion. */
internal class Entry<T>(val version: Long, val deletedAt: Instant?, val value: T?)

internal class SyncData {
    var version = 0L
    val tasks = HashMap<String, Entry<Task>>()
    val projects = HashMap<String, Entry<Project>>()
    val notes = HashMap<String, Entry<Note>>()
    val folders = HashMap<String, Entry<Folder>>()

    fun <T> put(map: MutableMap<String, Entry<T>>, key: String, value: T?): Entry<T> =
        Entry(++version, if (value == null) now() else null, value).also { map[key] = it }
}

internal fun Route.syncRoutes(s: StubServer) {
    get("/sync") {
        val c = s.caller(call)
        val since = call.parameters["since"]?.toLongOrNull()
            ?: throw Fail(HttpStatusCode.BadRequest, errorBody("bad_request", "since is required."))
        val response = s.locked {
            val d = c.account.sync
            val allowed = c.account.tier.domains
            fun <T> changed(map: Map<String, Entry<T>>) = map.entries.filter { it.value.version > since }.sortedBy { it.value.version }
            SyncResponse(
                latestVersion = d.version,
                tasks = if (SyncDomain.TASKS in allowed) changed(d.tasks).map { SyncedTaskDto(it.key, it.value.version, it.value.deletedAt, it.value.value) } else emptyList(),
                projects = if (allowed.isNotEmpty()) changed(d.projects).map { SyncedProjectDto(it.key, it.value.version, it.value.deletedAt, it.value.value) } else emptyList(),
                notes = if (SyncDomain.NOTES in allowed) changed(d.notes).map { SyncedNoteDto(it.key, it.value.version, it.value.deletedAt, it.value.value) } else emptyList(),
                folders = if (SyncDomain.NOTES in allowed) changed(d.folders).map { SyncedFolderDto(it.key, it.value.version, it.value.deletedAt, it.value.value) } else emptyList(),
                blocked = SyncDomain.entries.filter { it !in allowed },
            )
        }
        call.respond(response)
    }
    post("/sync") {
        val c = s.caller(call)
        val req = call.receive<SyncPushRequest>()
        val response = s.locked { push(c.account, req) }
        call.respond(response)
    }
}

private fun push(account: Account, req: SyncPushRequest): SyncResponse {
    val d = account.sync
    val allowed = account.tier.domains
    val blocked = mutableSetOf<SyncDomain>()
    if ((req.taskUpserts.isNotEmpty() || req.taskDeletes.isNotEmpty()) && SyncDomain.TASKS !in allowed) blocked += SyncDomain.TASKS
    if ((req.noteUpserts.isNotEmpty() || req.noteDeletes.isNotEmpty() || req.folderUpserts.isNotEmpty() || req.folderDeletes.isNotEmpty()) &&
        SyncDomain.NOTES !in allowed) blocked += SyncDomain.NOTES
    // Projects go with any domain; with none they are refused as a whole.
    if ((req.projectUpserts.isNotEmpty() || req.projectDeletes.isNotEmpty()) && allowed.isEmpty()) blocked += SyncDomain.entries

    if (SyncDomain.TASKS in allowed) {
        req.taskUpserts.forEach { d.put(d.tasks, it.id, it) }
        req.taskDeletes.forEach { d.put(d.tasks, it, null) }
    }
    if (allowed.isNotEmpty()) {
        req.projectUpserts.forEach { d.put(d.projects, it.id, it) }
        req.projectDeletes.forEach { d.put(d.projects, it, null) }
    }
    val results = mutableListOf<SyncedNoteDto>()
    if (SyncDomain.NOTES in allowed) {
        req.folderUpserts.forEach { d.put(d.folders, it.path, it) }
        req.folderDeletes.forEach { d.put(d.folders, it, null) }
        for (up in req.noteUpserts) {
            val current = d.notes[up.note.path]
            val live = current?.value
            if (live != null && current.version != up.baseVersion && live.copy(updatedAt = up.note.updatedAt) != up.note) {
                // Edited from a stale base: the server's note stays, the sent one is kept as a copy beside it.
                val copyPath = conflictPath(d, up.note.path)
                val copy = up.note.copy(path = copyPath, title = up.note.title + " (conflict)")
                val e = d.put(d.notes, copyPath, copy)
                results += SyncedNoteDto(copyPath, e.version, null, copy, conflictOf = up.note.path)
            } else {
                val e = d.put(d.notes, up.note.path, up.note)
                results += SyncedNoteDto(up.note.path, e.version, null, up.note)
            }
        }
        for (del in req.noteDeletes) {
            val current = d.notes[del.path]
            val live = current?.value
            results += if (live != null && current.version != del.baseVersion) {
                // Deleted from a stale base: the newer server note wins and goes back to the client.
                SyncedNoteDto(del.path, current.version, null, live)
            } else {
                val e = d.put(d.notes, del.path, null)
                SyncedNoteDto(del.path, e.version, e.deletedAt, null)
            }
        }
    }
    return SyncResponse(latestVersion = d.version, notes = results, blocked = blocked.sorted())
}

/** "dir/Title.md" → "dir/Title (conflict).md", or "(conflict 2)"… when that is taken. */
private fun conflictPath(d: SyncData, path: String): String {
    val dot = path.lastIndexOf('.').takeIf { it > path.lastIndexOf('/') } ?: path.length
    val stem = path.substring(0, dot)
    val ext = path.substring(dot)
    return generateSequence(1) { it + 1 }
        .map { n -> "$stem (conflict${if (n == 1) "" else " $n"})$ext" }
        .first { d.notes[it]?.value == null }
}
