/*
 * Stores a folder for a path, stamped with the current time, through a repository upsert.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.storage.FolderRepository
import kotlin.time.Clock

internal suspend fun createFolder(repository: FolderRepository, path: String) {
    repository.upsert(Folder(path, Clock.System.now()))
}
