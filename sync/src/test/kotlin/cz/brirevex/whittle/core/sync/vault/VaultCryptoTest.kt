/*
 * Tests the VaultCrypto primitives. These are wrapping the vault key to password, recovery and
 * device key pairs; padded per-item encryption bound to the item id and key version; pairing
 * codes; and signatures on control messages such as vault deletion.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VaultCryptoTest {
    /**
     * Cheap KDF settings, 1024 KiB and a single iteration, shared by every password derivation
     * here.
     */
    private val kdf = VaultCrypto.newKdfParams(memoryKiB = 1024, iterations = 1)

    @Test
    fun keyWrapOpensOnlyForItsRecipientAndVersion() {
        val key = VaultCrypto.newVaultKey()
        val password = VaultCrypto.passwordKeyPair("heslo", kdf)
        // The same password and params give the same pair again, as unlock re-derives it.
        assertContentEquals(password.publicKey, VaultCrypto.passwordKeyPair("heslo", kdf).publicKey)
        val code = VaultCrypto.newRecoveryCode()
        // A recovery code is six groups of four digits or capital letters, joined by hyphens.
        assertTrue(Regex("[0-9A-Z]{4}(-[0-9A-Z]{4}){5}").matches(code), code)
        val recovery = VaultCrypto.recoveryKeyPair(code)
        // Lower case, spaces and the I/O look-alikes read as the same code.
        val typed = code.lowercase().replace("-", " ").replace('1', 'i').replace('0', 'o')
        assertContentEquals(recovery.publicKey, VaultCrypto.recoveryKeyPair(typed).publicKey)
        val device = VaultCrypto.generateKeyPair()

        for (pair in listOf(password, recovery, device)) {
            // Each wrap is bound to key version 3: it decodes to 93 bytes, and opening it as
            // version 4 fails.
            val wrap = VaultCrypto.seal(key, pair.publicKey, 3)
            assertEquals(93, VaultCrypto.decode(wrap).size)
            assertContentEquals(key, VaultCrypto.open(wrap, pair, 3))
            assertFailsWith<VaultCryptoException> { VaultCrypto.open(wrap, pair, 4) }
        }
        val wrap = VaultCrypto.seal(key, password.publicKey, 1)
        // A different password derives another pair, which cannot open the wrap.
        assertFailsWith<VaultCryptoException> { VaultCrypto.open(wrap, VaultCrypto.passwordKeyPair("jine", kdf), 1) }
        // A code with only two groups is rejected.
        assertFailsWith<VaultCryptoException> { VaultCrypto.recoveryKeyPair("ABCD-EFGH") }
    }

    @Test
    fun itemsArePaddedAndBoundToTheirIdAndVersion() {
        val key = VaultCrypto.newVaultKey()
        // 1 format byte + 12 nonce + padded body + 16 tag; the body is a multiple of 256.
        for ((size, padded) in listOf(10 to 256, 252 to 256, 253 to 512)) {
            val data = ByteArray(size) { it.toByte() }
            val blob = VaultCrypto.encryptItem(key, 2, "item", data)
            assertEquals(1 + 12 + padded + 16, VaultCrypto.decode(blob).size)
            assertContentEquals(data, VaultCrypto.decryptItem(key, 2, "item", blob))
        }
        val blob = VaultCrypto.encryptItem(key, 2, "item", "x".encodeToByteArray())
        // Decryption fails for another item id, another key version or another key.
        assertFailsWith<VaultCryptoException> { VaultCrypto.decryptItem(key, 2, "other", blob) }
        assertFailsWith<VaultCryptoException> { VaultCrypto.decryptItem(key, 3, "item", blob) }
        assertFailsWith<VaultCryptoException> { VaultCrypto.decryptItem(VaultCrypto.newVaultKey(), 2, "item", blob) }
        // Names round-trip, non-ASCII text included.
        assertEquals("Můj", VaultCrypto.decryptName(key, 2, "v", VaultCrypto.encryptName(key, 2, "v", "Můj")))
    }

    @Test
    fun pairingCodeAndControlSignature() {
        val pub = VaultCrypto.generateKeyPair().publicKey
        val code = VaultCrypto.pairingCode(pub)
        // The code is six digits in two groups of three, derived only from the key bytes, so a
        // copy of the key gives the same code.
        assertTrue(Regex("\\d{3} \\d{3}").matches(code), code)
        assertEquals(code, VaultCrypto.pairingCode(pub.copyOf()))

        val key = VaultCrypto.newVaultKey()
        val message = VaultCrypto.deleteMessage(4, 1_700_000_000)
        val signature = VaultCrypto.signControl(key, message)
        val control = VaultCrypto.controlPublicKey(key)
        // The signature covers both the key version and the timestamp. It verifies only under the
        // control key derived from the same vault key.
        assertTrue(VaultCrypto.verifyControl(control, message, signature))
        assertFalse(VaultCrypto.verifyControl(control, VaultCrypto.deleteMessage(5, 1_700_000_000), signature))
        assertFalse(VaultCrypto.verifyControl(VaultCrypto.controlPublicKey(VaultCrypto.newVaultKey()), message, signature))
    }
}
