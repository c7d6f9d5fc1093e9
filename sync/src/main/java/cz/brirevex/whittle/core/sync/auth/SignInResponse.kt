package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

/**
 * Response body for the email and password sign-in request.
 */
@Serializable
internal data class SignInResponse(
  val idToken: String,
  val refreshToken: String,
  // Sent as a string, not a number.
  val expiresIn: String,
  val localId: String,
  val email: String,
)
