/*
 * Carries one device's batch of sync changes: full records to upsert and string ids to delete for
 * tasks, projects and folders, with their own item types for notes.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so decoding input that omits a list still succeeds; only deviceId
 * must be present.
 */
@Serializable
data class SyncPushRequest(
    val deviceId: String,
    val taskUpserts: List<Task> = emptyList(),
    val taskDeletes: List<String> = emptyList(),
    val projectUpserts: List<Project> = emptyList(),
    val projectDeletes: List<String> = emptyList(),
    val noteUpserts: List<NoteUpsertItem> = emptyList(),
    val noteDeletes: List<NoteDeleteItem> = emptyList(),
    val folderUpserts: List<Folder> = emptyList(),
    val folderDeletes: List<String> = emptyList()
)
