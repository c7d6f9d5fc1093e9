package cz.brirevex.whittle.core.sync.auth

/** A Firebase Auth call failed; the message is Firebase's error code (e.g. "EMAIL_EXISTS"). */
class FirebaseAuthException(message: String) : Exception(message)
