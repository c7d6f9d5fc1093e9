package cz.brirevex.whittle.ui.mobile

/**
 * Returns null for every item. In lazy lists, a null key makes the item's position serve as its
 * key.
 */
private object ItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
