// Stand-in written for local runs and tests: signs and checks the JWT-shaped tokens the stub sign-in service issues
// (header.payload.signature, base64url, HMAC-SHA256 with a key held in memory for the life of the process).
package cz.brirevex.whittle.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class TokenSigner {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()
    /**
     * The header names HS256 and a key id of "stub", so only this process can check these tokens,
     * whereas Firebase ID tokens are RS256-signed with Google keys that any party can verify.
     */
    private val header = enc.encodeToString(
        buildJsonObject { put("alg", "HS256"); put("kid", "stub"); put("typ", "JWT") }.toString().toByteArray()
    )

    fun sign(claims: JsonObject): String {
        val body = "$header.${enc.encodeToString(claims.toString().toByteArray())}"
        return "$body.${enc.encodeToString(mac(body))}"
    }

    /** The claims of a token this process signed and that has not expired, else null. */
    fun verify(token: String, nowSeconds: Long): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || parts[0] != header) return null
        val given = runCatching { dec.decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(given, mac("${parts[0]}.${parts[1]}"))) return null
        val claims = runCatching { Json.parseToJsonElement(String(dec.decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = runCatching { claims["exp"]!!.jsonPrimitive.long }.getOrNull() ?: return null
        return claims.takeIf { exp > nowSeconds }
    }

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}

/** A random url-safe token with [prefix]. */
internal fun randomToken(prefix: String, bytes: Int = 24): String =
    prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
