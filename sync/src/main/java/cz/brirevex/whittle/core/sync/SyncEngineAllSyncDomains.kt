package cz.brirevex.whittle.core.sync

/** Every sync domain. */
internal suspend fun allSyncDomains(): Set<SyncDomain> = SyncDomain.entries.toSet()
