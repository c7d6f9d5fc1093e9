package cz.brirevex.whittle.core.sync.account

/** The e-mail is already registered. */
class EmailInUseException : Exception("E-mail already registered.")
