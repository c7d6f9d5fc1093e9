package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task

/**
 * The local data a [MergePlan] is computed from.
 */
data class LocalSnapshot(
    val tasks: List<Task>,
    val projects: List<Project>,
    val notes: List<Note>,
    /** local note path → version. */
    val noteVersions: Map<String, Long>,
    val folders: List<Folder>,
)
