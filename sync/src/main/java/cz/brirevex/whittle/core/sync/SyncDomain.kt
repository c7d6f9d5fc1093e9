/*
 * Serializable enum naming the two sync areas: tasks and notes.
 */
package cz.brirevex.whittle.core.sync

import kotlinx.serialization.Serializable

@Serializable
enum class SyncDomain {
    TASKS,
    NOTES
}
