package cz.brirevex.whittle.core.sync.account

/** The e-mail address is not valid. */
class InvalidEmailException : Exception("Invalid e-mail.")
