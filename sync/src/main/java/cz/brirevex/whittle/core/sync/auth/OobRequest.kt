package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

/** Body of accounts:sendOobCode (verification, password reset, email change mails). */
@Serializable
internal data class OobRequest(
    val requestType: String,
    val idToken: String? = null,
    val email: String? = null,
    val newEmail: String? = null,
)
