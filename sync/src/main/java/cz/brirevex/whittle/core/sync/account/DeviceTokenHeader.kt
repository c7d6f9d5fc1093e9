package cz.brirevex.whittle.core.sync.account

/** Hlavička, v níž účtové volání nese token zařízení. */
const val DEVICE_TOKEN_HEADER: String = "X-Whittle-Device"
