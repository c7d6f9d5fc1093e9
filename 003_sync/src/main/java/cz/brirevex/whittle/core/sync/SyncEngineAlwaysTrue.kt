package cz.brirevex.whittle.core.sync

/**
 * Always returns true; being suspend, it needs a coroutine caller.
 */
private suspend fun alwaysTrue(): Boolean = true
