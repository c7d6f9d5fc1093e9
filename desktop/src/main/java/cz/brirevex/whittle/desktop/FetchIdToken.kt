package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.desktop.auth.GoogleDesktopSignIn

// Fetches a Google ID token through the desktop sign-in flow.
internal suspend fun fetchIdToken(google: GoogleDesktopSignIn): String = google.idToken()
