// Stand-in sign-in service written for local runs and tests: the identity calls the program's FirebaseAuthClient makes
// (under /identity/v1 and /securetoken/v1/token) and a Google loopback sign-in (/google/...). Mail codes are logged to
// stdout, never sent. Users, codes and refresh tokens live in memory; ID tokens are HMAC-signed by this process only.
package cz.brirevex.whittle.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.parseQueryString
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val PROJECT = "whittle-local"
private const val FIREBASE_ISSUER = "https://securetoken.google.com/$PROJECT"
private const val GOOGLE_ISSUER = "https://accounts.google.com"
private const val ID_TOKEN_SECONDS = 3600L
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal class User(val uid: String, var email: String) {
    var passwordHash: String? = null
    var emailVerified = false
    var googleSub: String? = null

    /** Tokens issued before this second no longer count (password change). */
    var validSince = 0L
}

private class Grant(val uid: String, val provider: String, val authTime: Long)
private class Oob(val type: String, val uid: String, val newEmail: String?, val expires: Long)
private class GoogleCode(val clientId: String, val redirectUri: String, val email: String, val challenge: String?, val method: String?, val expires: Long)

/** Firebase-style error: `{"error":{"code":400,"message":"CODE"}}`. */
private fun authFail(message: String) = Fail(HttpStatusCode.BadRequest, buildJsonObject {
    putJsonObject("error") { put("code", 400); put("message", message) }
})

private fun oauthFail(error: String, description: String) =
    Fail(HttpStatusCode.BadRequest, buildJsonObject { put("error", error); put("error_description", description) })

internal class Identity(private val s: StubServer) {
    private val users = HashMap<String, User>()
    private val grants = HashMap<String, Grant>()
    private val oobCodes = HashMap<String, Oob>()
    private val googleCodes = HashMap<String, GoogleCode>()
    private val tasksStates = HashMap<String, String>()

    private fun seconds() = now().epochSeconds

    /** Claims of a stand-in ID token whose user still exists and whose sign-in was not revoked, else null. */
    fun verifyIdToken(token: String): JsonObject? = s.locked {
        val claims = s.tokens.verify(token, seconds()) ?: return null
        if (claims["iss"]?.jsonPrimitive?.content != FIREBASE_ISSUER) return null
        val user = users[claims["user_id"]?.jsonPrimitive?.content] ?: return null
        claims.takeIf { (it["iat"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0) >= user.validSince }
    }

    private fun idToken(user: User, provider: String, authTime: Long): String {
        val now = seconds()
        return s.tokens.sign(buildJsonObject {
            put("iss", FIREBASE_ISSUER); put("aud", PROJECT); put("auth_time", authTime)
            put("user_id", user.uid); put("sub", user.uid); put("iat", now); put("exp", now + ID_TOKEN_SECONDS)
            put("email", user.email); put("email_verified", user.emailVerified)
            putJsonObject("firebase") {
                put("sign_in_provider", provider)
                putJsonObject("identities") { putJsonArray("email") { add(user.email) } }
            }
        })
    }

    /** A new sign-in of [user]: ID token plus refresh token, in the sign-in response shape. */
    private fun session(user: User, provider: String): JsonObject {
        val refresh = randomToken("rt_", 32)
        val now = seconds()
        grants[refresh] = Grant(user.uid, provider, now)
        return buildJsonObject {
            put("localId", user.uid); put("email", user.email)
            put("idToken", idToken(user, provider, now)); put("refreshToken", refresh); put("expiresIn", "$ID_TOKEN_SECONDS")
        }
    }

    private fun userOf(idToken: String?): User {
        val claims = idToken?.let { verifyIdToken(it) } ?: throw authFail("INVALID_ID_TOKEN")
        return users[claims["user_id"]!!.jsonPrimitive.content] ?: throw authFail("USER_NOT_FOUND")
    }

    private fun checkEmail(email: String?): String {
        if (email.isNullOrBlank()) throw authFail("MISSING_EMAIL")
        if (!EMAIL.matches(email)) throw authFail("INVALID_EMAIL")
        return email.trim().lowercase()
    }

    private fun checkPassword(password: String?): String {
        if (password.isNullOrEmpty()) throw authFail("MISSING_PASSWORD")
        if (password.length < 6) throw authFail("WEAK_PASSWORD : Password should be at least 6 characters")
        return password
    }

    private fun mail(type: String, user: User, to: String, newEmail: String? = null) {
        val code = randomToken("", 18)
        oobCodes[code] = Oob(type, user.uid, newEmail, seconds() + 3600)
        println("[stub mail] to $to: $type ${s.baseUrl}/identity/oob?oobCode=$code")
    }

    private fun str(body: JsonObject, key: String) = body[key]?.jsonPrimitive?.content

    fun handle(op: String, body: JsonObject): JsonObject = s.locked {
        when (op) {
            "accounts:signUp" -> {
                val email = checkEmail(str(body, "email"))
                val password = checkPassword(str(body, "password"))
                if (users.values.any { it.email == email }) throw authFail("EMAIL_EXISTS")
                val user = User(UUID.randomUUID().toString().replace("-", "").take(28), email).also { users[it.uid] = it }
                user.passwordHash = hash(password)
                session(user, "password")
            }
            "accounts:signInWithPassword" -> {
                val email = checkEmail(str(body, "email"))
                val password = str(body, "password") ?: throw authFail("MISSING_PASSWORD")
                val user = users.values.firstOrNull { it.email == email }?.takeIf { u -> u.passwordHash?.let { matches(password, it) } == true }
                    ?: throw authFail("INVALID_LOGIN_CREDENTIALS")
                session(user, "password")
            }
            "accounts:signInWithIdp" -> signInWithIdp(body)
            "accounts:update" -> {
                val code = str(body, "oobCode")
                if (code != null) return@locked applyOob(code, null)
                val user = userOf(str(body, "idToken"))
                val password = checkPassword(str(body, "password"))
                user.passwordHash = hash(password)
                // A password change ends every other sign-in of the user.
                user.validSince = seconds()
                grants.values.removeAll { it.uid == user.uid }
                session(user, "password")
            }
            "accounts:resetPassword" -> applyOob(str(body, "oobCode") ?: throw authFail("INVALID_OOB_CODE"), str(body, "newPassword"))
            "accounts:sendOobCode" -> when (val type = str(body, "requestType")) {
                "VERIFY_EMAIL" -> userOf(str(body, "idToken")).let { mail(type, it, it.email); buildJsonObject { put("email", it.email) } }
                "PASSWORD_RESET" -> {
                    val email = checkEmail(str(body, "email"))
                    users.values.firstOrNull { it.email == email }?.let { mail(type, it, email) }
                    buildJsonObject { put("email", email) }
                }
                "VERIFY_AND_CHANGE_EMAIL" -> {
                    val user = userOf(str(body, "idToken"))
                    val newEmail = checkEmail(str(body, "newEmail"))
                    if (users.values.any { it.email == newEmail }) throw authFail("EMAIL_EXISTS")
                    mail(type, user, newEmail, newEmail)
                    buildJsonObject { put("email", user.email) }
                }
                else -> throw authFail("INVALID_REQ_TYPE")
            }
            "accounts:lookup" -> userOf(str(body, "idToken")).let { u ->
                buildJsonObject {
                    putJsonArray("users") {
                        add(buildJsonObject {
                            put("localId", u.uid); put("email", u.email); put("emailVerified", u.emailVerified)
                            putJsonArray("providerUserInfo") {
                                if (u.passwordHash != null) add(buildJsonObject { put("providerId", "password"); put("email", u.email) })
                                if (u.googleSub != null) add(buildJsonObject { put("providerId", "google.com"); put("rawId", u.googleSub) })
                            }
                        })
                    }
                }
            }
            "accounts:delete" -> {
                val user = userOf(str(body, "idToken"))
                users.remove(user.uid)
                grants.values.removeAll { it.uid == user.uid }
                buildJsonObject { }
            }
            else -> throw Fail(HttpStatusCode.NotFound, null, "No such identity call.")
        }
    }

    private fun signInWithIdp(body: JsonObject): JsonObject {
        val post = parseQueryString(str(body, "postBody").orEmpty())
        if (post["providerId"] != "google.com") throw authFail("INVALID_PROVIDER_ID")
        val google = post["id_token"]?.let { s.tokens.verify(it, seconds()) }?.takeIf { it["iss"]?.jsonPrimitive?.content == GOOGLE_ISSUER }
            ?: throw authFail("INVALID_IDP_RESPONSE : The supplied auth credential is malformed or has expired.")
        val sub = google["sub"]!!.jsonPrimitive.content
        val email = google["email"]!!.jsonPrimitive.content.lowercase()
        val linkTo = str(body, "idToken")
        if (linkTo != null) {
            val user = userOf(linkTo)
            if (users.values.any { it.googleSub == sub && it !== user }) throw authFail("FEDERATED_USER_ID_ALREADY_LINKED")
            user.googleSub = sub
            return session(user, "password")
        }
        val user = users.values.firstOrNull { it.googleSub == sub } ?: users.values.firstOrNull { it.email == email }?.let {
            // The address belongs to a password account: its owner has to sign in with the password first.
            return buildJsonObject { put("needConfirmation", true); put("email", email) }
        } ?: User(UUID.randomUUID().toString().replace("-", "").take(28), email).also {
            it.googleSub = sub
            users[it.uid] = it
        }
        user.emailVerified = user.emailVerified || google["email_verified"]?.jsonPrimitive?.boolean == true
        return session(user, "google.com")
    }

    private fun applyOob(code: String, newPassword: String?): JsonObject {
        val oob = oobCodes[code]?.takeIf { it.expires > seconds() } ?: throw authFail("INVALID_OOB_CODE")
        val user = users[oob.uid] ?: throw authFail("USER_NOT_FOUND")
        when (oob.type) {
            "VERIFY_EMAIL" -> user.emailVerified = true
            "VERIFY_AND_CHANGE_EMAIL" -> {
                if (users.values.any { it.email == oob.newEmail }) throw authFail("EMAIL_EXISTS")
                user.email = oob.newEmail!!
                user.emailVerified = true
            }
            "PASSWORD_RESET" -> {
                user.passwordHash = hash(checkPassword(newPassword))
                user.validSince = seconds()
                grants.values.removeAll { it.uid == user.uid }
            }
        }
        oobCodes.remove(code)
        return buildJsonObject { put("email", user.email); put("requestType", oob.type) }
    }

    /** The secure-token refresh: snake_case keys like the real endpoint. */
    fun refresh(grantType: String?, refreshToken: String?): JsonObject = s.locked {
        if (grantType != "refresh_token") throw authFail("INVALID_GRANT_TYPE")
        val grant = grants[refreshToken] ?: throw authFail("INVALID_REFRESH_TOKEN")
        val user = users[grant.uid] ?: throw authFail("USER_NOT_FOUND")
        buildJsonObject {
            put("user_id", user.uid); put("id_token", idToken(user, grant.provider, grant.authTime))
            put("refresh_token", refreshToken); put("expires_in", "$ID_TOKEN_SECONDS")
        }
    }

    fun googleAuthorize(params: Map<String, String?>): String = s.locked {
        val redirect = params["redirect_uri"] ?: throw Fail(HttpStatusCode.BadRequest, null, "redirect_uri is required.")
        // Only http redirects to a loopback host are taken, and client_id is only checked for
        // being present; Google also rejects a client id it has not registered.
        val host = runCatching { Url(redirect) }.getOrNull()?.takeIf { it.protocol.name == "http" }?.host
        if (host !in setOf("127.0.0.1", "localhost", "[::1]", "::1")) throw Fail(HttpStatusCode.BadRequest, null, "Only loopback redirects are allowed.")
        if (params["response_type"] != "code" || params["client_id"].isNullOrBlank()) throw Fail(HttpStatusCode.BadRequest, null, "Bad authorization request.")
        // The code is issued at once, with none of the sign-in or consent pages Google shows; the
        // account is the login_hint, or googleEmail when there is none.
        val code = randomToken("gc_")
        googleCodes[code] = GoogleCode(
            params["client_id"]!!, redirect, (params["login_hint"] ?: s.googleEmail).lowercase(),
            params["code_challenge"], params["code_challenge_method"], seconds() + 600,
        )
        URLBuilder(redirect).apply {
            parameters.append("code", code)
            params["state"]?.let { parameters.append("state", it) }
            params["scope"]?.let { parameters.append("scope", it) }
        }.buildString()
    }

    /** The Google address behind a one-time authorization [code], or null when it doesn't match. */
    fun exchangeCode(code: String, clientId: String?, redirectUri: String?, verifier: String?): String? = s.locked {
        val c = googleCodes.remove(code)?.takeIf { it.expires > seconds() && it.clientId == clientId && it.redirectUri == redirectUri } ?: return null
        if (c.challenge != null) {
            val derived = when (c.method ?: "plain") {
                "S256" -> verifier?.let {
                    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
                }
                else -> verifier
            }
            if (derived != c.challenge) return null
        }
        c.email
    }

    fun googleToken(form: Map<String, String?>): JsonObject {
        // No client_secret is read here, whereas Google's token endpoint authenticates the client
        // before it redeems a code.
        if (form["grant_type"] != "authorization_code") throw oauthFail("unsupported_grant_type", "Only authorization_code is supported.")
        val email = exchangeCode(form["code"].orEmpty(), form["client_id"], form["redirect_uri"], form["code_verifier"])
            ?: throw oauthFail("invalid_grant", "Bad or expired code.")
        val now = seconds()
        val idToken = s.tokens.sign(buildJsonObject {
            // sub is derived from the address, so one address always gives the same sub; Google's
            // sub is an account id that stays when the address changes.
            put("iss", GOOGLE_ISSUER); put("aud", form["client_id"]); put("sub", "g" + sha256Hex(email).take(20))
            put("email", email); put("email_verified", true); put("iat", now); put("exp", now + ID_TOKEN_SECONDS)
        })
        return buildJsonObject {
            put("access_token", randomToken("ga_")); put("expires_in", ID_TOKEN_SECONDS - 1); put("id_token", idToken)
            put("scope", "openid email profile"); put("token_type", "Bearer")
        }
    }

    fun oobType(code: String): String? = s.locked { oobCodes[code]?.takeIf { it.expires > seconds() }?.type }

    fun newTasksState(uid: String): String = s.locked { randomToken("ts_").also { tasksStates[it] = uid } }
    fun takeTasksState(state: String): String? = s.locked { tasksStates.remove(state) }

    private fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt))
    }

    private fun matches(password: String, stored: String): Boolean {
        val (salt, hash) = stored.split(':').map { Base64.getDecoder().decode(it) }
        return MessageDigest.isEqual(hash, pbkdf2(password, salt))
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded
}

internal fun Route.identityRoutes(s: StubServer) {
    fun ApplicationCall.checkKey() {
        if (request.queryParameters["key"] != s.apiKey) throw authFail("API key not valid. Please pass a valid API key.")
    }
    post("/identity/v1/{op}") {
        call.checkKey()
        val body = call.receive<JsonObject>()
        call.respond(s.identity.handle(call.parameters["op"]!!, body))
    }
    post("/securetoken/v1/token") {
        call.checkKey()
        val form = call.receiveParameters()
        call.respond(s.identity.refresh(form["grant_type"], form["refresh_token"]))
    }
    // The link in a logged mail: verification and address change apply at once, a reset asks for the new password.
    get("/identity/oob") {
        val code = call.parameters["oobCode"].orEmpty()
        when (s.identity.oobType(code)) {
            null -> call.respondText("This link is invalid or expired.", status = HttpStatusCode.BadRequest)
            "PASSWORD_RESET" -> call.respondText(
                "<form method=post action='/identity/oob'><input type=hidden name=oobCode value='$code'>" +
                    "New password: <input type=password name=newPassword><button>Set</button></form>", ContentType.Text.Html,
            )
            else -> {
                val done = s.identity.handle("accounts:update", buildJsonObject { put("oobCode", code) })
                call.respondText("Done: ${done["requestType"]?.jsonPrimitive?.content} for ${done["email"]?.jsonPrimitive?.content}.")
            }
        }
    }
    post("/identity/oob") {
        val form = call.receiveParameters()
        s.identity.handle("accounts:resetPassword", buildJsonObject { put("oobCode", form["oobCode"]); put("newPassword", form["newPassword"]) })
        call.respondText("Password changed.")
    }
    get("/google/o/oauth2/v2/auth") {
        call.respondRedirect(s.identity.googleAuthorize(call.request.queryParameters.entries().associate { it.key to it.value.firstOrNull() }))
    }
    post("/google/token") {
        val form = call.receiveParameters()
        call.respond(s.identity.googleToken(form.entries().associate { it.key to it.value.firstOrNull() }))
    }
}
