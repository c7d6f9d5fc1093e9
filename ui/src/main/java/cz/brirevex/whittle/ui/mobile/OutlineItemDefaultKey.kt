package cz.brirevex.whittle.ui.mobile

/**
 * Default per-item lambda for the outline's lazy list; always yields `null`.
 */
object OutlineItemDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(it: Any?): Any? = null
}
