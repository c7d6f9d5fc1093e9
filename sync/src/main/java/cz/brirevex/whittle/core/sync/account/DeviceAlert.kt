/*
 * Enumerates two device alert states: the device is revoked, or a login is required.
 */
package cz.brirevex.whittle.core.sync.account

enum class DeviceAlert { REVOKED, LOGIN_REQUIRED }
