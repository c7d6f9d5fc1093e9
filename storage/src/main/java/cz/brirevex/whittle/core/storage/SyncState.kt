/*
 * One row of the syncState table, as read by selectState.
 */
package cz.brirevex.whittle.core.storage

public data class SyncState(
  public val id: Long,
  public val lastVersion: Long,
)
