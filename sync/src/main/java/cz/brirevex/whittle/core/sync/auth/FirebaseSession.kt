package cz.brirevex.whittle.core.sync.auth

import kotlin.time.Instant

/** A signed-in Firebase user: its tokens and when the ID token expires. */
data class FirebaseSession(
    val uid: String,
    val email: String,
    val idToken: String,
    val refreshToken: String,
    val expiresAt: Instant,
)
