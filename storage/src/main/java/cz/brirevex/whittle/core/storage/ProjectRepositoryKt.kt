@file:JvmName("ProjectRepositoryKt")

package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Project

/**
 * Field-for-field copy. A null notePath or color passes through unchanged.
 */
internal fun Projects.toProject(): Project = Project(
    id = id,
    name = name,
    notePath = notePath,
    color = color,
)
