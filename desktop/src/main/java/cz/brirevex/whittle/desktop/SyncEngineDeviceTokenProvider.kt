/*
 * Each invoke asks accountSession for the device token again, and a null token is returned as is.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

/** Device token delegated to [accountSession]. */
internal class SyncEngineDeviceTokenProvider(
    private val accountSession: AccountSession,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? = accountSession.deviceToken()
}
