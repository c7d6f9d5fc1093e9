/*
 * Binds local data to a signed-in account by attaching it directly, returning a merge plan, or
 * reporting that another account owns it. prepare reads the stored owner, snapshots the local
 * repositories and fetches the server snapshot only when local rows exist. applyMerge writes the
 * plan's deletions and rewrites and sets the owner last. prepare, applyMerge and
 * replaceWithAccount all bind through attach, which resets the sync watermark before setting the
 * owner.
 */
package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.storage.DataOwnerRepository
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.SyncEngine
import kotlinx.coroutines.flow.first

/**
 * [AccountBinding] backed by the local DB, the sync engine, and the owner
 * store.
 *
 * [applyMerge] applies the plan to local storage first and sets the owner last.
 */
class AccountAttach(
    private val taskRepository: TaskRepository,
    private val projectRepository: ProjectRepository,
    private val noteRepository: NoteRepository,
    private val folderRepository: FolderRepository,
    private val syncMetaRepository: LocalSyncMetaRepository,
    private val ownerRepository: DataOwnerRepository,
    private val syncEngine: SyncEngine,
    private val wipeLocal: suspend () -> Unit,
    private val domains: suspend () -> Set<SyncDomain> = { SyncDomain.entries.toSet() },
) : AccountBinding {

    // True only for a non-null uid that equals the stored owner's uid, so a null uid or no owner
    // gives false.
    suspend fun isAttached(uid: String?): Boolean =
        uid != null && ownerRepository.owner()?.uid == uid

    override suspend fun claimIfSyncedBefore(uid: String, email: String?) {
        // A claim happens only when no owner is stored and the store reports an earlier sync;
        // setOwner is called directly, so the watermark is not reset.
        if (ownerRepository.owner() != null) return
        if (!ownerRepository.hasSyncedBefore()) return
        ownerRepository.setOwner(uid, email)
    }

    override suspend fun prepare(uid: String, email: String?): AttachState {
        val current = ownerRepository.owner()
        if (current?.uid == uid) return AttachState.Attached
        // A different existing owner is reported with its email and nothing is changed.
        if (current != null) return AttachState.OtherAccount(current.email)

        val local = localSnapshot()
        if (local.tasks.isEmpty() && local.projects.isEmpty() &&
            local.notes.isEmpty() && local.folders.isEmpty()
        ) {
            attach(uid, email) // nothing local to lose, so bind right away
            return AttachState.Attached
        }

        // The server is only queried once local tasks, projects, notes or folders exist.
        val server = syncEngine.fetchRemoteSnapshot()
        val plan = planMerge(local, server, domains())
        // A plan is returned only when its summary reports local changes; otherwise the account is
        // bound with no writes to local rows.
        return if (plan.summary.hasLocalChanges) AttachState.NeedsMerge(plan) else {
            attach(uid, email)
            AttachState.Attached
        }
    }

    override suspend fun applyMerge(plan: MergePlan, uid: String, email: String?) {
        // Dropped tasks are removed as server deletions, and their dirty markers are cleared so
        // they are not uploaded.
        plan.droppedTaskIds.forEach { id ->
            dropQuietly(id) { taskRepository.applyDeleteFromServer(it) }
        }
        plan.rewrittenTasks.forEach { taskRepository.upsert(it) }
        plan.rewrittenNotes.forEach { noteRepository.upsert(it) }
        // Each identical note is stored with its base version and marked clean.
        plan.identicalNotes.forEach { (note, baseVersion) ->
            noteRepository.applyFromServer(note, baseVersion)
            syncMetaRepository.clearDirty(note.path) // identical to the server copy
        }
        // Only the remap's keys are deleted here; those old project ids are removed and their
        // dirty markers cleared.
        plan.projectRemap.keys.forEach { id ->
            dropQuietly(id) { projectRepository.applyDeleteFromServer(it) }
        }
        attach(uid, email)
    }

    override suspend fun replaceWithAccount(uid: String, email: String?) {
        wipeLocal()
        attach(uid, email)
    }

    override suspend fun detach(keepData: Boolean) {
        // With keepData true this method does nothing; it does not clear the stored owner.
        if (!keepData) wipeLocal()
    }

    private suspend fun attach(uid: String, email: String?) {
        // The sync watermark is reset before the owner is written.
        ownerRepository.resetSyncWatermark()
        ownerRepository.setOwner(uid, email)
    }

    /** Deletes the row with [delete] and clears its dirty marker. */
    private suspend fun dropQuietly(id: String, delete: suspend (String) -> Unit) {
        delete(id)
        syncMetaRepository.clearDirty(id)
    }

    // Each observeAll flow is read once with first(), giving its current contents rather than a
    // live stream.
    private suspend fun localSnapshot(): LocalSnapshot {
        val notes = noteRepository.observeAll().first()
        val tasks = taskRepository.observeAll().first()
        val projects = projectRepository.observeAll().first()
        // Notes without a base version are left out.
        val noteVersions = notes
            .mapNotNull { n -> noteRepository.baseVersion(n.path)?.let { n.path to it } }
            .toMap()
        return LocalSnapshot(
            tasks = tasks,
            projects = projects,
            notes = notes,
            noteVersions = noteVersions,
            folders = folderRepository.observeAll().first(),
        )
    }
}
