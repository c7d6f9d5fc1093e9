package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.sync.RemoteSnapshot
import cz.brirevex.whittle.core.sync.SyncDomain

/**
 * Plans the merge of this device with a remote account — pure; the engine
 * applies the result.
 *
 * - Tasks: remote wins by id. A LOCAL task whose id is unknown remotely is
 *   bridged when it is an exact duplicate — same title, description, due date,
 *   (remapped) project and parent, and status — of a remote task not claimed by
 *   another local task; it is then dropped and later local references redirect
 *   to the remote twin. Parents are processed before children; the parent
 *   depth is capped so a parent cycle cannot loop.
 * - Projects: bridged by name (trimmed, case-insensitive). Projects without a
 *   name match are uploaded; local refs to bridged projects remap.
 * - Notes: keyed by path. A note missing remotely uploads; a same-path note
 *   with identical content (ignoring trailing whitespace) is accepted with the
 *   remote version; a same-path note with a diverged body is a conflict.
 *   When both sides record the same version, no content comparison is made.
 *
 * [projectRemap] maps each name-bridged local project id to its remote twin.
 */
fun planMerge(
    local: LocalSnapshot,
    remote: RemoteSnapshot,
    domains: Set<SyncDomain>,
): MergePlan {
    val doTasks = SyncDomain.TASKS in domains
    val doNotes = SyncDomain.NOTES in domains

    // --- Projects: id-keyed, then name-bridged.
    val remoteProjectIds = remote.projects.map { it.id }.toSet()
    val remoteByName = remote.projects.groupBy { it.name.normalized() }
    val projectRemap = mutableMapOf<String, String>()
    val claimedRemoteProjects = mutableSetOf<String>()
    var projectsToUpload = 0
    for (p in local.projects) {
        // A project whose id already exists remotely is neither bridged nor counted for upload.
        if (p.id in remoteProjectIds) continue
        // Each remote project is claimed at most once: two local "Work" projects facing one remote
        // "Work" bridge the first and upload the second.
        val twin = remoteByName[p.name.normalized()]?.firstOrNull { it.id !in claimedRemoteProjects }
        if (twin != null) {
            projectRemap[p.id] = twin.id
            claimedRemoteProjects += twin.id
        } else {
            projectsToUpload++
        }
    }

    // --- Tasks ---
    val dropped = mutableSetOf<String>()
    val taskRemap = mutableMapOf<String, String>()
    val mergedTasks = mutableListOf<Task>()
    var tasksToUpload = 0
    if (doTasks) {
        val remoteIds = remote.tasks.map { it.id }.toSet()
        val claimedRemoteTasks = mutableSetOf<String>()
        val byLocalId = local.tasks.associateBy { it.id }
        // Parents before children; depth is capped so a parent cycle cannot loop.
        for (t in local.tasks.sortedWith(compareBy { it.depthIn(byLocalId) })) {
            val fixed = t.copy(
                projectId = t.projectId?.remapped(projectRemap),
                parentTaskId = t.parentTaskId?.let { taskRemap[it] ?: it },
            )
            when {
                t.id in remoteIds -> {
                    // Tasks already in the account are only recorded when a project or parent
                    // remap changed them.
                    if (fixed != t) mergedTasks += fixed
                }
                else -> {
                    val twin = remote.tasks
                        .firstOrNull { it.id !in claimedRemoteTasks && it.isExactDuplicateOf(fixed) }
                    if (twin != null) {
                        dropped += t.id
                        taskRemap[t.id] = twin.id
                        claimedRemoteTasks += twin.id
                    } else {
                        tasksToUpload++
                        if (fixed != t) mergedTasks += fixed
                    }
                }
            }
        }
    } else {
        // Tasks domain off: only tasks in bridged projects get their project ref rewritten.
        for (t in local.tasks.filter { it.projectId in projectRemap }) {
            mergedTasks += t.copy(projectId = t.projectId?.remapped(projectRemap))
        }
    }

    // --- Notes: path-keyed union; a diverged twin is a conflict, never an overwrite. ---
    val mergedNotes = mutableListOf<Note>()
    val acceptedNotes = mutableListOf<Pair<Note, Long>>()
    var notesToUpload = 0
    var conflictingNotes = 0
    if (doNotes) {
        val remoteByPath = remote.notes.associateBy { it.path }
        for (n in local.notes) {
            val fixed = n.copy(projectId = n.projectId?.remapped(projectRemap))
            val twin = remoteByPath[n.path]
            val twinVersion = remote.noteVersions[n.path]
            when {
                twin == null -> notesToUpload++
                // Content is only compared unless both sides record the same version.
                twinVersion == null || local.noteVersions[n.path] != twinVersion -> {
                    if (twin.rawMarkdown.trimEnd() == n.rawMarkdown.trimEnd()) {
                        // Identical content: the remote note is accepted with its
                        // version (0 when unknown) and the local note is not rewritten.
                        acceptedNotes += twin to (twinVersion ?: 0L)
                        continue
                    } else {
                        conflictingNotes++
                    }
                }
            }
            // Uploads, conflicts and same-version notes land here, and are recorded only when
            // their project ref was remapped.
            if (fixed != n) mergedNotes += fixed
        }
    } else {
        for (n in local.notes.filter { it.projectId in projectRemap }) {
            mergedNotes += n.copy(projectId = n.projectId?.remapped(projectRemap))
        }
    }

    val summary = MergeSummary(
        tasksToUpload = tasksToUpload,
        duplicateTasks = dropped.size,
        projectsToUpload = projectsToUpload,
        mergedProjects = projectRemap.size,
        notesToUpload = notesToUpload,
        identicalNotes = acceptedNotes.size,
        conflictingNotes = conflictingNotes,
        accountTasks = remote.tasks.size,
        accountNotes = remote.notes.size,
    )
    return MergePlan(
        projectRemap = projectRemap,
        droppedTaskIds = dropped,
        rewrittenTasks = mergedTasks.filterNot { it.id in dropped },
        rewrittenNotes = mergedNotes,
        identicalNotes = acceptedNotes,
        summary = summary,
    )
}

/**
 * "  Work " and "work" both normalize to "work".
 */
private fun String.normalized() = trim().lowercase()

/**
 * A null and an empty description compare equal, and titles are compared after trimming.
 */
private fun Task.isExactDuplicateOf(other: Task): Boolean =
    title.trim() == other.title.trim() &&
        description.orEmpty().trim() == other.description.orEmpty().trim() &&
        dueDate == other.dueDate &&
        projectId == other.projectId &&
        parentTaskId == other.parentTaskId &&
        status == other.status

private fun String.remapped(projectRemap: Map<String, String>): String = projectRemap[this] ?: this

/** Distance to the local root, bounded so a corrupt parent cycle cannot loop. */
private fun Task.depthIn(byId: Map<String, Task>): Int {
    var depth = 0
    var current: Task? = parentTaskId?.let { byId[it] }
    // In a cycle every member stops at 32, so A→B→A gives both tasks depth 32.
    while (current != null && depth < 32) {
        depth++
        current = current.parentTaskId?.let { byId[it] }
    }
    return depth
}
