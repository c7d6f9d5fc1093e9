package cz.brirevex.whittle.ui.mobile

private class ItemsKeyIndex(key: Function1<Any?, Any?>, items: List<Any?>) :
    Function1<Int, Any?> {
    private val key: Function1<Any?, Any?>

    private val items: List<Any?>

    init {
        this.key = key
        this.items = items
    }

    /**
     * Looks up the item by index and applies key to it. An index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return key(
            items.get(
                index,
            ),
        )
    }
}
