/*
 * Invokes the suspending block in the caller's coroutine and returns once it finishes.
 */
package cz.brirevex.whittle.ui.vault

suspend fun runBlock(block: suspend () -> Unit) = block()
