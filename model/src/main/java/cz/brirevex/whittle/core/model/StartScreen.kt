package cz.brirevex.whittle.core.model

/**
 * A section that can be chosen as the start screen.
 */
enum class StartScreen { TASKS, NOTES, MINDMAPS, PROJECTS }
