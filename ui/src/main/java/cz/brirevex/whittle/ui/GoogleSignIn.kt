package cz.brirevex.whittle.ui

/** Runs the handed-in Google sign-in action. */
suspend fun googleSignIn(onGoogle: suspend () -> Unit) = onGoogle()
