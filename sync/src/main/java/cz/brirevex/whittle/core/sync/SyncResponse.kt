/*
 * Holds a sync reply: the latest version number, lists of synced tasks, projects, notes and
 * folders, and blocked domains.
 */
package cz.brirevex.whittle.core.sync

import kotlinx.serialization.Serializable

/**
 * When decoding, only latestVersion is required; any missing list becomes empty.
 */
@Serializable
data class SyncResponse(
    val latestVersion: Long,
    val tasks: List<SyncedTaskDto> = emptyList(),
    val projects: List<SyncedProjectDto> = emptyList(),
    val notes: List<SyncedNoteDto> = emptyList(),
    val folders: List<SyncedFolderDto> = emptyList(),
    val blocked: List<SyncDomain> = emptyList(),
)
