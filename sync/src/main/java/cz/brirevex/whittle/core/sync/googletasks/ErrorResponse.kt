/*
 * Serializable holder of one message string, required when decoding since it has no default.
 */
package cz.brirevex.whittle.core.sync.googletasks

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(val message: String)
