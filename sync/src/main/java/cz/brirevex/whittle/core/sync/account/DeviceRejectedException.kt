package cz.brirevex.whittle.core.sync.account

/** Server rejected the device (401/403 with a device error body); [error] is a [DeviceErrors] code. */
class DeviceRejectedException(val error: String, message: String) : Exception(message)
