/*
 * Exception with one fixed message and no cause, so every thrown instance reads alike.
 */
package cz.brirevex.whittle.core.sync.account

class WrongPasswordException : Exception("Wrong password.")
