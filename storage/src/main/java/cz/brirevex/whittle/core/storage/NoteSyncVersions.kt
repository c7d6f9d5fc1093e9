/*
 * Pairs a note path with a Long version, matching the two columns of noteSyncVersions.
 */
package cz.brirevex.whittle.core.storage

data class NoteSyncVersions(
  val path: String,
  val version: Long,
)
