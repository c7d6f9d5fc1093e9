package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.merge.MergePlan

/**
 * UI outcome model for the attach flow.
 */
private sealed interface AttachUi {
    class Merge(val plan: MergePlan) : AttachUi
    class Other(val ownerEmail: String?) : AttachUi
    /**
     * Error carries no data, so one shared object serves every failure.
     */
    data object Error : AttachUi
}
