/*
 * Serializable holder for a salt string and three integer cost settings: memory in KiB, iterations
 * and parallelism.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
public data class VaultKdfParams(
    val salt: String,
    val memoryKiB: Int,
    val iterations: Int,
    val parallelism: Int,
)
