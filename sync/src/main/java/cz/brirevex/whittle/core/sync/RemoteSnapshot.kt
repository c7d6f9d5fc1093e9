/*
 * Immutable bundle of remote tasks, projects, notes and folders, each held as a plain list.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task

data class RemoteSnapshot(
    val tasks: List<Task>,
    val projects: List<Project>,
    val notes: List<Note>,
    val noteVersions: Map<String, Long>,
    val folders: List<Folder>
)
