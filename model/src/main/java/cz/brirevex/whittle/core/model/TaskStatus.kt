/*
 * Names four task states, with DONE and CANCELLED kept as separate constants.
 */
package cz.brirevex.whittle.core.model

enum class TaskStatus {
    TODO,
    IN_PROGRESS,
    DONE,
    CANCELLED,
}
