package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Folder

/**
 * Copies both fields as they are; updatedAt is already an Instant here.
 */
internal fun Folders.toFolder(): Folder = Folder(
    path = path,
    updatedAt = updatedAt,
)
