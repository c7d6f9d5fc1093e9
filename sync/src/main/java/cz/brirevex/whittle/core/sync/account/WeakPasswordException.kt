/*
 * Exception that always has the same fixed message and carries no cause or other data.
 */
package cz.brirevex.whittle.core.sync.account

class WeakPasswordException : Exception("Password too weak.")
