package cz.brirevex.whittle.core.sync.merge

/** Counts for the "Merge with account" preview. */
data class MergeSummary(
    /** Local tasks not yet in the account. */
    val tasksToUpload: Int,
    /** Local tasks that exact-duplicate a remote task and merge into it. */
    val duplicateTasks: Int,
    /** Local projects not yet in the account. */
    val projectsToUpload: Int,
    /** Local projects merging into a same-named account project. */
    val mergedProjects: Int,
    /** Local notes not yet in the account. */
    val notesToUpload: Int,
    /** Local note text identical to the account's. */
    val identicalNotes: Int,
    /** Local notes whose text diverged from the account's. */
    val conflictingNotes: Int,
    /** Account totals. */
    val accountTasks: Int,
    val accountNotes: Int,
) {
    /** Whether any local-side count is non-zero. */
    val hasLocalChanges: Boolean
        get() = tasksToUpload + duplicateTasks + projectsToUpload + mergedProjects +
            notesToUpload + identicalNotes + conflictingNotes > 0
}
