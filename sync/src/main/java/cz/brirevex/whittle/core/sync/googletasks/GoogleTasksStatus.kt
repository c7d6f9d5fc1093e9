/*
 * Serializable status where only connected is required; googleEmail defaults to null and
 * deleteAfterImport to false.
 */
package cz.brirevex.whittle.core.sync.googletasks

import kotlinx.serialization.Serializable

@Serializable
data class GoogleTasksStatus(
    val connected: Boolean,
    val googleEmail: String? = null,
    val deleteAfterImport: Boolean = false,
)
