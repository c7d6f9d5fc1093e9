package cz.brirevex.whittle.core.sync.vault

/** A device linked to the account. [paired]/[pending] distinguish an approved
 *  device from one awaiting approval; [pairingCode] is the code shown for
 *  confirming the pairing; [current] marks this device.
 */
data class VaultDevice(
    val id: String,
    val name: String,
    val platform: String?,
    val paired: Boolean,
    val pending: Boolean,
    val pairingCode: String,
    val current: Boolean,
)
