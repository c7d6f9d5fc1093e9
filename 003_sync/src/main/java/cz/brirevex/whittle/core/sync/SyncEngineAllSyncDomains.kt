package cz.brirevex.whittle.core.sync

/** Every sync domain. */
private suspend fun allSyncDomains(): Set<SyncDomain> = SyncDomain.entries.toSet()
