/*
 * Exception subclass that carries only a message string, with no cause attached.
 */
package cz.brirevex.whittle.core.sync.googletasks

class GoogleTasksUnavailableException(message: String) : Exception(message)
