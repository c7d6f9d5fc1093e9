/*
 * Adapts DeviceManager to a suspending function type; each invoke forwards to token(), so a null
 * result is returned unchanged.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.DeviceManager

/** Supplies the device token from [deviceManager]. */
internal class DeviceTokenProvider(
    private val deviceManager: DeviceManager,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? =
        deviceManager.token()
}
