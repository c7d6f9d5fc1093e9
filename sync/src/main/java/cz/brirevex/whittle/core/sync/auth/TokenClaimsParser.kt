/*
 * Parses the JSON payload of a Firebase ID token into TokenClaims, and sets how long before expiry
 * the token gets refreshed.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** The ID token is refreshed this long before it expires. */
internal val REFRESH_MARGIN: Duration = 5.minutes

/**
 * Reads the claims of a Firebase ID token (a JWT) from its payload, without checking the
 * signature; null when the token can't be read.
 */
internal fun parseTokenClaims(idToken: String): TokenClaims? = try {
    // A JWT is header.payload.signature. A string with no dot throws here, and the catch turns
    // that into null.
    val payload = idToken.split('.')[1]
    // Padding is trimmed because the URL decoder also accepts unpadded Base64. A payload that is
    // not a JSON object throws and also yields null.
    val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')))).jsonObject
    TokenClaims(
        signInProvider = (claims["firebase"] as? JsonObject)?.get("sign_in_provider")?.jsonPrimitive?.contentOrNull,
        emailVerified = claims["email_verified"]?.jsonPrimitive?.booleanOrNull ?: false,
    )
} catch (e: Exception) {
    null
}
