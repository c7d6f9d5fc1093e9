package cz.brirevex.whittle.ui.mobile

private class ItemsContentTypeIndex(contentType: Function1<Any?, Any?>, items: List<Any?>) :
    Function1<Int, Any?> {
    private val contentType: Function1<Any?, Any?>

    private val items: List<Any?>

    init {
        this.contentType = contentType
        this.items = items
    }

    /**
     * Looks up the item by index and applies contentType to it. An index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(
            items.get(
                index,
            ),
        )
    }
}
