package cz.brirevex.whittle.core.sync

/**
 * Always returns null; being suspend, it needs a coroutine caller.
 */
private suspend fun nullString(): String? = null
