/*
 * Maps a list index to the key of the item there.
 */
package cz.brirevex.whittle.desktop.ui

internal class ProjectFilterListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
