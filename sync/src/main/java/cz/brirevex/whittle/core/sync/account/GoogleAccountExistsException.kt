package cz.brirevex.whittle.core.sync.account

/**
 * A Google sign-in was refused because an account with that e-mail already exists. [email] is
 * that address, so the UI can send the user to sign in with the account's password instead.
 */
class GoogleAccountExistsException(val email: String) :
    Exception("An account with $email exists - sign in with its password first.")
