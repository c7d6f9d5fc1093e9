/*
 * Orders projects by name ignoring letter case, so "beta" sorts after "Alpha".
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project

internal class ProjectNameComparator : Comparator<Project> {
    override fun compare(a: Project, b: Project): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
