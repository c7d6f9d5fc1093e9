/*
 * Enumerates four views: tasks, notes, projects and vault.
 */
package cz.brirevex.whittle.desktop.ui

internal enum class RailView { TASKS, NOTES, PROJECTS, VAULT }
