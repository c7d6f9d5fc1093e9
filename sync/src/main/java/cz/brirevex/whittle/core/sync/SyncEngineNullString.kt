package cz.brirevex.whittle.core.sync

/**
 * Always returns null; being suspend, it needs a coroutine caller.
 */
internal suspend fun nullString(): String? = null
