/*
 * Groups four device error codes as compile-time string constants, which makes them usable in when
 * branches and annotations.
 */
package cz.brirevex.whittle.core.sync.account

/** Error codes from the server. */
object DeviceErrors {
    const val REVOKED = "device_revoked"
    const val UNKNOWN = "device_unknown"
    const val TOKEN_REQUIRED = "device_token_required"
    const val REAUTHENTICATION_REQUIRED = "reauthentication_required"
}
