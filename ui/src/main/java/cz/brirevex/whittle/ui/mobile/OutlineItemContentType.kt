package cz.brirevex.whittle.ui.mobile

/**
 * Per-index content-type forwarder for the outline's lazy list.
 */
internal class OutlineItemContentType(
    private val contentType: (OutlineRow) -> Any?,
    private val items: List<OutlineRow>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
