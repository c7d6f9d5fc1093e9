/*
 * Serializable vault recipient kinds; kotlinx.serialization encodes each by its constant name.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
enum class VaultRecipientKind {
    PASSWORD,
    RECOVERY,
    DEVICE,
}
