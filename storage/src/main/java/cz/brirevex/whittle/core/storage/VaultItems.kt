/*
 * Carries one vault item row: two version numbers, an optional string blob and a Long dirty value.
 */
package cz.brirevex.whittle.core.storage

data class VaultItems(
  val vaultId: String,
  val id: String,
  val version: Long,
  val keyVersion: Long,
  val blob: String?,
  val dirty: Long
)
