package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task

/**
 * The action plan passed to [AccountBinding.applyMerge].
 */
class MergePlan(
    val projectRemap: Map<String, String>,
    val droppedTaskIds: Set<String>,
    val rewrittenTasks: List<Task>,
    val rewrittenNotes: List<Note>,
    /** (note, account version) pairs. */
    val identicalNotes: List<Pair<Note, Long>>,
    val summary: MergeSummary,
)
