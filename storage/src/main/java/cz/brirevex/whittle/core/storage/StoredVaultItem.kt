package cz.brirevex.whittle.core.storage

/**
 * A stored vault item.
 *
 * @property id item identifier.
 * @property version change counter of the item.
 * @property keyVersion key version used for [blob].
 * @property blob the stored payload, if any.
 * @property dirty a local change not yet acknowledged by the server.
 */
public data class StoredVaultItem(
    val id: String,
    val version: Long,
    val keyVersion: Int,
    val blob: String?,
    val dirty: Boolean,
)
