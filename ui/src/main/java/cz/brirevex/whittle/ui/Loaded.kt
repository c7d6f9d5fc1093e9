package cz.brirevex.whittle.ui

/** The result of a load: the loaded items, or a flag that the load failed. */
class Loaded<T>(val items: List<T>? = null, val failed: Boolean = false)
