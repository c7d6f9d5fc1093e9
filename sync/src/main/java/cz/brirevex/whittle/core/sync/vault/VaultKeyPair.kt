/*
 * Holds private and public key bytes; as a plain class, two instances compare by identity, not by
 * content.
 */
package cz.brirevex.whittle.core.sync.vault

public class VaultKeyPair(
    public val privateKey: ByteArray,
    public val publicKey: ByteArray,
)
