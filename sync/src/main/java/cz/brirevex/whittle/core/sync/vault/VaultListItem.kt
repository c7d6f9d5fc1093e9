/*
 * Display row for a vault: its id, an optional name and creation time, and whether it is unlocked.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlin.time.Instant

public data class VaultListItem(
    val id: String,
    val name: String?,
    val createdAt: Instant?,
    val unlocked: Boolean,
)
