/*
 * Serializable request body with a post body, request URI, two boolean flags and an ID token that
 * defaults to null.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class IdpRequest(
    val postBody: String,
    val requestUri: String,
    val returnSecureToken: Boolean,
    val returnIdpCredential: Boolean,
    val idToken: String? = null,
)
