package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.account.DeviceInfo

/** Which devices an action applies to: a single device or the other devices. */
sealed interface DeviceTarget {
    /**
     * Data class, so two targets are equal when their devices are equal.
     */
    data class One(val device: DeviceInfo) : DeviceTarget
    data object Others : DeviceTarget
}
