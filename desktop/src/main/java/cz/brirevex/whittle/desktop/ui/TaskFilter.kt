/*
 * Closed set of task filters: four singleton objects plus ByTag, whose values are equal when their
 * tags match.
 */
package cz.brirevex.whittle.desktop.ui

internal sealed class TaskFilter {
    data object Today : TaskFilter()

    data object Week : TaskFilter()

    data object Upcoming : TaskFilter()

    data object NoDueDate : TaskFilter()

    data class ByTag(
        val tag: String,
    ) : TaskFilter()
}
