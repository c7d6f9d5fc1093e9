/*
 * Defines loading and saving of per-map view state, plus a factory that turns any pair of string
 * read and write functions into such a store.
 */
package cz.brirevex.whittle.ui.mindmap

/** Where per-map view state is remembered from session to session. */
interface MapViewStore {

    fun load(key: String): MapViewState?
    fun save(key: String, view: MapViewState?)

    companion object {
        /** Backend over a key/value store, stored as "zoom;panX;panY". */
        fun of(read: (String) -> String?, write: (String, String?) -> Unit): MapViewStore =
            object : MapViewStore {
                override fun load(key: String): MapViewState? {
                    // A missing key gives null; non-numeric parts are dropped, so "1.5;x;-3"
                    // yields two numbers and the result is null.
                    val nums = read(key)?.split(';')?.mapNotNull { it.toFloatOrNull() } ?: return null
                    return if (nums.size == 3) MapViewState(nums[0], nums[1], nums[2]) else null
                }

                override fun save(key: String, view: MapViewState?) {
                    // Saving a null view passes null on to write.
                    write(key, view?.let { "${it.zoom};${it.panX};${it.panY}" })
                }
            }
    }
}
