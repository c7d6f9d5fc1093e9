/*
 * Serializable request body that carries one ID token string, for auth calls.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class IdTokenRequest(val idToken: String)
