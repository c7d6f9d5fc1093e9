/*
 * Provides the vault's cryptography on Bouncy Castle. X25519 key pairs come from random seeds,
 * from Argon2id password stretching or from a recovery code, and seal/open wrap the 32-byte vault
 * key for one recipient through an ephemeral X25519 agreement, HKDF and AES-GCM. Items and names
 * are encrypted under a key derived from the vault key, padded to 256-byte blocks, with associated
 * data binding each blob to its item id and key version. An Ed25519 key, also derived from the
 * vault key, signs control messages such as deletion. Wrapped keys and item blobs are base64 text
 * that starts with format byte 1, and malformed or unauthenticated input raises
 * VaultCryptoException.
 */
package cz.brirevex.whittle.core.sync.vault

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object VaultCrypto {
  const val KEY_BYTES = 32
  private const val NONCE_BYTES = 12
  private const val TAG_BITS = 128
  private const val FORMAT_V1: Byte = 1
  /**
   * Padded item plaintexts are rounded up to a multiple of this size, counting the 4-byte length
   * prefix.
   */
  private const val PAD_BLOCK = 256

  val DEFAULT_MEMORY_KIB = 65_536
  const val DEFAULT_ITERATIONS = 3
  const val DEFAULT_PARALLELISM = 1

  private val random = SecureRandom()
  private val b64 = Base64.getEncoder()
  private val b64d = Base64.getDecoder()

  fun randomBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

  fun newVaultKey(): ByteArray = randomBytes(KEY_BYTES)

  fun encode(bytes: ByteArray): String = b64.encodeToString(bytes)

  fun decode(text: String): ByteArray =
    try {
      b64d.decode(text)
    } catch (e: IllegalArgumentException) {
      // Wraps the decoder's error so callers only need to handle VaultCryptoException.
      throw VaultCryptoException("Not base64", e)
    }

  fun generateKeyPair(): VaultKeyPair = keyPairFromSeed(randomBytes(KEY_BYTES))

  /** Derives an X25519 key pair from a 32-byte seed used as the private key. */
  fun keyPairFromSeed(seed: ByteArray): VaultKeyPair {
    // Other sizes are rejected because X25519PrivateKeyParameters reads exactly 32 bytes from
    // offset 0.
    require(seed.size == KEY_BYTES) { "Seed must be 32 bytes" }
    val private = X25519PrivateKeyParameters(seed, 0)
    return VaultKeyPair(private.encoded, private.generatePublicKey().encoded)
  }

  /**
   * The random 16-byte salt is stored base64-encoded with the cost settings, so passwordKeyPair
   * can re-derive the same key later from these params.
   */
  fun newKdfParams(
    memoryKiB: Int = DEFAULT_MEMORY_KIB,
    iterations: Int = DEFAULT_ITERATIONS,
    parallelism: Int = DEFAULT_PARALLELISM,
  ) = VaultKdfParams(
    salt = encode(randomBytes(16)),
    memoryKiB = memoryKiB,
    iterations = iterations,
    parallelism = parallelism,
  )

  /**
   * This is deterministic: the same password and the same params always give the same key pair. An
   * undecodable salt raises VaultCryptoException before hashing.
   */
  fun passwordKeyPair(password: String, kdf: VaultKdfParams): VaultKeyPair {
    val parameters = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
      .withSalt(decode(kdf.salt))
      .withMemoryAsKB(kdf.memoryKiB)
      .withIterations(kdf.iterations)
      .withParallelism(kdf.parallelism)
      .build()
    val seed = ByteArray(KEY_BYTES)
    val argon = Argon2BytesGenerator()
    argon.init(parameters)
    argon.generateBytes(password.toByteArray(Charsets.UTF_8), seed)
    return keyPairFromSeed(seed)
  }

  private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
  private const val RECOVERY_BYTES = 15

  /**
   * Encodes 15 random bytes (120 bits) as 24 base32 characters. Because 120 divides evenly by 5,
   * no bits are left over, and the result is grouped as six blocks of four joined by dashes.
   */
  fun newRecoveryCode(): String {
    val bytes = randomBytes(RECOVERY_BYTES)
    var bits = 0
    var buffer = 0
    val out = StringBuilder()
    for (b in bytes) {
      // Older bits shift off the top of the Int without harm, because at most 12 pending bits are
      // ever read.
      buffer = (buffer shl 8) or (b.toInt() and 0xff)
      bits += 8
      while (bits >= 5) {
        out.append(CROCKFORD[(buffer shr (bits - 5)) and 0x1f])
        bits -= 5
      }
    }
    // Produces a code of the form XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.
    return out.toString().chunked(4).joinToString("-")
  }

  fun normalizeRecoveryCode(code: String): String? {
    val normalized = code
      .uppercase(Locale.ROOT)
      .filter { it.isLetterOrDigit() }
      .map {
        when (it) {
          'I', 'L' -> '1'
          'O' -> '0'
          else -> it
        }
      }
      .joinToString("")
    // 15 * 8 / 5 = 24 characters.
    return normalized.takeIf { it.length == RECOVERY_BYTES * 8 / 5 && it.all { c -> c in CROCKFORD } }
  }

  fun recoveryKeyPair(code: String): VaultKeyPair {
    val normalized = normalizeRecoveryCode(code) ?: throw VaultCryptoException("Malformed recovery code")
    // Hashes the normalized form, so differently typed versions of one code give the same key
    // pair.
    val seed = hkdf(normalized.toByteArray(Charsets.US_ASCII), null, "whittle-vault-recovery-v1")
    return keyPairFromSeed(seed)
  }

  /**
   * Output is format byte, ephemeral public key (32), nonce (12), then ciphertext with tag. For a
   * 32-byte vault key this is 1+32+12+48 = 93 bytes before base64.
   */
  fun seal(vaultKey: ByteArray, recipientPublicKey: ByteArray, keyVersion: Int): String {
    // A fresh ephemeral key per call means the sender needs no long-term key, and only the
    // recipient's private key can open the result.
    val ephemeral = generateKeyPair()
    val key = wrapKey(
      ownPrivate = ephemeral.privateKey,
      otherPublic = recipientPublicKey,
      ephemeralPublic = ephemeral.publicKey,
      recipientPublic = recipientPublicKey,
    )
    val nonce = randomBytes(NONCE_BYTES)
    // The associated data includes keyVersion, so open must be given the same version or
    // authentication fails.
    val sealed = gcm(true, key, nonce, wrapAad(keyVersion), vaultKey)
    return encode(byteArrayOf(FORMAT_V1) + ephemeral.publicKey + nonce + sealed)
  }

  fun open(wrap: String, recipient: VaultKeyPair, keyVersion: Int): ByteArray {
    val bytes = decode(wrap)
    // The minimum is 1+32+12+16 = 61 bytes: format, ephemeral key, nonce and an empty ciphertext's
    // tag.
    if (bytes.size < 1 + KEY_BYTES + NONCE_BYTES + TAG_BITS / 8 || bytes[0] != FORMAT_V1) {
      throw VaultCryptoException("Unknown wrap format")
    }
    // Offsets follow the layout written by seal: ephemeral key at 1..33, nonce at 33..45,
    // ciphertext with tag after.
    val ephemeralPublic = bytes.copyOfRange(1, 33)
    val nonce = bytes.copyOfRange(33, 45)
    val sealed = bytes.copyOfRange(45, bytes.size)
    val key = wrapKey(
      ownPrivate = recipient.privateKey,
      otherPublic = ephemeralPublic,
      ephemeralPublic = ephemeralPublic,
      recipientPublic = recipient.publicKey,
    )
    val plaintext = gcm(false, key, nonce, wrapAad(keyVersion), sealed)
    // A wrap that authenticates but holds anything other than a 32-byte key is still refused.
    if (plaintext.size != KEY_BYTES) throw VaultCryptoException("Wrong key length")
    return plaintext
  }

  /** Sender combines its ephemeral private key with the recipient's public key,
   * the recipient does the reverse -- both arrive at the same Diffie-Hellman output. */
  private fun wrapKey(
    ownPrivate: ByteArray,
    otherPublic: ByteArray,
    ephemeralPublic: ByteArray,
    recipientPublic: ByteArray,
  ): ByteArray {
    val shared = ByteArray(KEY_BYTES)
    try {
      val agreement = X25519Agreement()
      agreement.init(X25519PrivateKeyParameters(ownPrivate, 0))
      // An exception from the agreement is rethrown below as VaultCryptoException.
      agreement.calculateAgreement(X25519PublicKeyParameters(otherPublic, 0), shared, 0)
    } catch (e: IllegalStateException) {
      throw VaultCryptoException("Invalid public key", e)
    }
    // Both sides pass the keys in the same order (ephemeral, then recipient), so the HKDF salt
    // matches and the derived key binds both public keys.
    return hkdf(shared, ephemeralPublic + recipientPublic, "whittle-vault-wrap-v1")
  }

  private fun wrapAad(keyVersion: Int) = "whittle-vault-wrap|$keyVersion".toByteArray(Charsets.US_ASCII)

  /**
   * Output is format byte, 12-byte nonce, then padded ciphertext with tag. Since padding rounds to
   * 256, even empty plaintext yields 1+12+256+16 bytes.
   */
  fun encryptItem(vaultKey: ByteArray, keyVersion: Int, itemId: String, plaintext: ByteArray): String {
    val nonce = randomBytes(NONCE_BYTES)
    val sealed = gcm(true, itemKey(vaultKey), nonce, itemAad(itemId, keyVersion), pad(plaintext))
    return encode(byteArrayOf(FORMAT_V1) + nonce + sealed)
  }

  fun encryptName(vaultKey: ByteArray, keyVersion: Int, vaultId: String, name: String): String =
    encryptItem(vaultKey, keyVersion, "vault-name|$vaultId", name.encodeToByteArray())

  fun decryptName(vaultKey: ByteArray, keyVersion: Int, vaultId: String, blob: String) =
    decryptItem(vaultKey, keyVersion, "vault-name|$vaultId", blob).decodeToString()

  fun decryptItem(vaultKey: ByteArray, keyVersion: Int, itemId: String, blob: String): ByteArray {
    val bytes = decode(blob)
    // The minimum is 1+12+16 = 29 bytes. Wrong item id, key version or vault key all fail in gcm
    // as "Doesn't decrypt".
    if (bytes.size < 1 + NONCE_BYTES + TAG_BITS / 8 || bytes[0] != FORMAT_V1) {
      throw VaultCryptoException("Unknown item format")
    }
    val nonce = bytes.copyOfRange(1, 1 + NONCE_BYTES)
    val sealed = bytes.copyOfRange(1 + NONCE_BYTES, bytes.size)
    return unpad(gcm(false, itemKey(vaultKey), nonce, itemAad(itemId, keyVersion), sealed))
  }

  /**
   * Items use an HKDF subkey rather than the raw vault key, with a label distinct from the control
   * signing key.
   */
  private fun itemKey(vaultKey: ByteArray) = hkdf(vaultKey, null, "whittle-vault-item-v1")

  private fun itemAad(itemId: String, keyVersion: Int) =
    "whittle-vault-item|$itemId|$keyVersion".toByteArray(Charsets.UTF_8)

  /** Prefixes the length and pads to a multiple of PAD_BLOCK, so only the rounded size leaks. */
  private fun pad(data: ByteArray): ByteArray {
    val total = 4 + data.size
    // Example: 10 bytes gives total 14, which rounds up to 256. 252 bytes gives exactly 256, and
    // 253 bytes gives 512.
    val size = ((total + PAD_BLOCK - 1) / PAD_BLOCK) * PAD_BLOCK
    val out = ByteArray(size)
    // The length is stored big-endian in the first four bytes, and the zero fill after the data is
    // ignored on unpad.
    out[0] = (data.size ushr 24).toByte()
    out[1] = (data.size ushr 16).toByte()
    out[2] = (data.size ushr 8).toByte()
    out[3] = data.size.toByte()
    data.copyInto(out, 4)
    return out
  }

  private fun unpad(padded: ByteArray): ByteArray {
    if (padded.size < 4) throw VaultCryptoException("Item too short")
    val size = ((padded[0].toInt() and 0xff) shl 24) or
      ((padded[1].toInt() and 0xff) shl 16) or
      ((padded[2].toInt() and 0xff) shl 8) or
      (padded[3].toInt() and 0xff)
    // size goes negative when the top bit is set. Either case means the decrypted block did not
    // come from pad.
    if (size < 0 || size > padded.size - 4) throw VaultCryptoException("Bad padding")
    return padded.copyOfRange(4, 4 + size)
  }

  /** Short code both peers show: SHA-256 over a label and the public key, reduced to 6 digits. */
  fun pairingCode(publicKey: ByteArray): String {
    // toByteArray() without a charset uses UTF-8 in Kotlin, and the label is plain ASCII.
    val digest = MessageDigest.getInstance("SHA-256").digest("whittle-vault-pairing".toByteArray() + publicKey)
    // The first four digest bytes are read big-endian as an unsigned value, then reduced to
    // 0..999999.
    val number = (
      ((digest[0].toLong() and 0xff) shl 24) or
        ((digest[1].toLong() and 0xff) shl 16) or
        ((digest[2].toLong() and 0xff) shl 8) or
        (digest[3].toLong() and 0xff)
      ) % 1_000_000
    // For example, 4821 becomes "004821" and is shown as "004 821".
    return number.toString().padStart(6, '0').let { "${it.take(3)} ${it.drop(3)}" }
  }

  /** Ed25519 signing keypair derived from the vault key: any device holding the
   * vault key can sign control messages, for example vault deletion. */
  fun controlPublicKey(vaultKey: ByteArray): String {
    // This HKDF label must stay identical to the one in signControl, or signatures will not verify
    // against this public key.
    val private = Ed25519PrivateKeyParameters(hkdf(vaultKey, null, "whittle-vault-control"), 0)
    return encode(private.generatePublicKey().encoded)
  }

  /**
   * Both the key version and the timestamp are part of the signed bytes.
   */
  fun deleteMessage(keyVersion: Int, timestampSeconds: Long) =
    "whittle-vault-delete|$keyVersion|$timestampSeconds".toByteArray(Charsets.US_ASCII)

  fun signControl(vaultKey: ByteArray, message: ByteArray): String {
    val signer = Ed25519Signer()
    // The private key is re-derived on every call from the vault key, the same way
    // controlPublicKey derives it.
    signer.init(true, Ed25519PrivateKeyParameters(hkdf(vaultKey, null, "whittle-vault-control"), 0))
    signer.update(message, 0, message.size)
    return encode(signer.generateSignature())
  }

  fun verifyControl(publicKey: String, message: ByteArray, signature: String): Boolean =
    try {
      val verifier = Ed25519Signer()
      verifier.init(false, Ed25519PublicKeyParameters(decode(publicKey), 0))
      verifier.update(message, 0, message.size)
      verifier.verifySignature(decode(signature))
    } catch (_: Throwable) {
      false
    }

  /**
   * HKDF-SHA256 always yields 32 bytes. A null salt is passed through to the generator, and info
   * labels separate the derived keys.
   */
  private fun hkdf(ikm: ByteArray, salt: ByteArray?, info: String): ByteArray {
    val out = ByteArray(KEY_BYTES)
    HKDFBytesGenerator(SHA256Digest()).apply {
      init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.US_ASCII)))
      generateBytes(out, 0, out.size)
    }
    return out
  }

  private fun gcm(
    encrypt: Boolean,
    key: ByteArray,
    nonce: ByteArray,
    aad: ByteArray,
    input: ByteArray,
  ): ByteArray {
    val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
    cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_BITS, nonce, aad))
    // When encrypting, the output is input plus the 16-byte tag. When decrypting, it is input
    // minus the tag.
    val out = ByteArray(cipher.getOutputSize(input.size))
    var length = cipher.processBytes(input, 0, input.size, out, 0)
    try {
      length += cipher.doFinal(out, length)
    } catch (e: InvalidCipherTextException) {
      // A tag mismatch from a wrong key, nonce, associated data or altered ciphertext ends here.
      throw VaultCryptoException("Doesn't decrypt", e)
    }
    // Trims the buffer when fewer bytes were written than getOutputSize reserved.
    return if (length == out.size) out else out.copyOf(length)
  }
}
