/*
 * Calls onGone directly in the caller's coroutine scope and returns its Unit result.
 */
package cz.brirevex.whittle.ui.vault

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.notifyGone(onGone: () -> Unit) = onGone()
