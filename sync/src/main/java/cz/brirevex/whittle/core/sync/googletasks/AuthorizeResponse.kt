/*
 * Serializable single-field holder; authorizeUrl has no default, so decoding requires it.
 */
package cz.brirevex.whittle.core.sync.googletasks

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizeResponse(val authorizeUrl: String)
