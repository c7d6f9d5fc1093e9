package cz.brirevex.whittle.core.sync

/**
 * Always returns true; being suspend, it needs a coroutine caller.
 */
internal suspend fun alwaysTrue(): Boolean = true
