package cz.brirevex.whittle.core.model

/**
 * Which kind of vault entity something refers to.
 */
enum class EntityType { TASK, PROJECT, NOTE, FOLDER }
