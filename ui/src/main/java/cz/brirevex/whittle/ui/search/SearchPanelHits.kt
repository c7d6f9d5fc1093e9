package cz.brirevex.whittle.ui.search

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task

/**
 * Backs the hits of [SearchPanel]: ranks the task, note, project and vault lists against
 * [query] via [searchAll].
 */
internal fun searchPanelHits(
    query: String,
    tasks: List<Task>,
    notes: List<Note>,
    projects: List<Project>,
    vaults: List<VaultSearchSource>,
): List<SearchHit> = searchAll(query, tasks, notes, projects, vaults)
