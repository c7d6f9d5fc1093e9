package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

// Request body for signing in with email and password.
@Serializable
internal data class SignInRequest(
  val email: String,
  val password: String,
  val returnSecureToken: Boolean,
)
