/*
 * Gives every item a null content type, whatever the item is.
 */
package cz.brirevex.whittle.desktop.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
