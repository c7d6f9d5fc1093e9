package cz.brirevex.whittle.ui.mobile

/**
 * Per-index key forwarder for the outline's lazy list.
 */
internal class OutlineItemKey(
    private val key: (OutlineRow) -> Any,
    private val items: List<OutlineRow>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
