/*
 * Wraps AccountSession.deviceToken() as a suspending supplier of a nullable token, asking the
 * session on every call.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

internal class GoogleTasksDeviceTokenProvider(
    private val accountSession: AccountSession,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? = accountSession.deviceToken()
}
