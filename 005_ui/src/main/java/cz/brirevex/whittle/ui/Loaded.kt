package cz.brirevex.whittle.ui

/** The result of a load: the loaded items, or a flag that the load failed. */
private class Loaded<T>(val items: List<T>? = null, val failed: Boolean = false)
