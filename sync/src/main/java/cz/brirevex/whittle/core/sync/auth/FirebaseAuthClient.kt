/*
 * Wraps the Firebase Identity Toolkit and Secure Token REST endpoints for Google and
 * email/password sign-in, sign-up, password change, emailed action codes, account deletion and
 * token refresh. Each call posts to its endpoint with the API key as a "key" query parameter. On
 * success, the JSON reply becomes a FirebaseSession whose expiresAt is the current clock plus the
 * reply's expiresIn seconds. Any non-success status becomes a FirebaseAuthException carrying the
 * message extracted by parseErrorMessage. The class keeps no state between calls, so callers hold
 * the session and pass its idToken or refreshToken back in.
 */
package cz.brirevex.whittle.core.sync.auth

import cz.brirevex.whittle.core.sync.account.GoogleAccountExistsException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration

class FirebaseAuthClient(
    private val httpClient: HttpClient,
    private val apiKey: String,
    /** Identity Toolkit base URL; a setting so a run can point it at a stand-in. */
    private val baseUrl: String = "https://identitytoolkit.googleapis.com/v1",
    /** Secure Token base URL (token refresh). */
    private val secureTokenUrl: String = "https://securetoken.googleapis.com/v1",
) {
    /**
     * @param linkToIdToken When provided, it is sent as the ID token of the IdP request so the
     *   Google credential is attached to the account that token belongs to.
     */
    suspend fun signInWithGoogle(googleIdToken: String, linkToIdToken: String? = null): FirebaseSession {
        // The Google ID token is not sent as its own field but inside postBody, as form-style text
        // alongside the provider id.
        val response = httpClient.post("$baseUrl/accounts:signInWithIdp") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(
                IdpRequest(
                    postBody = "id_token=$googleIdToken&providerId=google.com",
                    requestUri = "http://localhost",
                    returnSecureToken = true,
                    returnIdpCredential = true,
                    idToken = linkToIdToken,
                )
            )
        }
        // The status is checked before the body is decoded as IdpResponse, so an error body is
        // never read as a sign-in reply.
        if (!response.status.isSuccess()) throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
        val body = response.body<IdpResponse>()

        // needConfirmation means the email is already registered with a different credential;
        // the user has to prove that credential before the accounts can be linked.
        if (body.needConfirmation == true) {
            // When the reply carries no email, the exception gets an empty string.
            throw GoogleAccountExistsException(body.email ?: "")
        }

        // A successful status without an idToken still counts as failure. The reply's errorMessage
        // is used if present, otherwise "GOOGLE_SIGN_IN_FAILED".
        val idToken = body.idToken ?: throw FirebaseAuthException(body.errorMessage ?: "GOOGLE_SIGN_IN_FAILED")
        // Missing localId, email and refreshToken become empty strings. A missing expiresIn
        // defaults to "3600", which gives a session expiring one hour from now.
        return session(
            body.localId ?: "",
            body.email ?: "",
            idToken,
            body.refreshToken ?: "",
            body.expiresIn ?: "3600",
        )
    }
    suspend fun signInWithPassword(email: String, password: String): FirebaseSession {
        val response = httpClient.post("$baseUrl/accounts:signInWithPassword") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(SignInRequest(email, password, returnSecureToken = true))
        }
        if (response.status.isSuccess()) {
            val body = response.body<SignInResponse>()
            // expiresIn arrives as a string of seconds: "3600" becomes Duration.parse("3600s"),
            // which is one hour added to now. A non-numeric value makes Duration.parse throw
            // IllegalArgumentException instead of FirebaseAuthException.
            return FirebaseSession(
                uid = body.localId,
                email = body.email,
                idToken = body.idToken,
                refreshToken = body.refreshToken,
                expiresAt = Clock.System.now() + Duration.parse("${body.expiresIn}s"),
            )
        }
        throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    /**
     * This uses the same request and reply shapes as signInWithPassword. The only difference is
     * the endpoint, which creates the account and returns a session for it.
     */
    suspend fun signUp(email: String, password: String): FirebaseSession {
        val response = httpClient.post("$baseUrl/accounts:signUp") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(SignInRequest(email, password, returnSecureToken = true))
        }
        if (response.status.isSuccess()) {
            val body = response.body<SignInResponse>()
            return session(body.localId, body.email, body.idToken, body.refreshToken, body.expiresIn)
        }
        throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    /**
     * The returned session holds the idToken and refreshToken from the reply, not the idToken
     * passed in. If the reply omits the email, the email argument is used instead.
     */
    suspend fun updatePassword(idToken: String, newPassword: String, email: String): FirebaseSession {
        val response = httpClient.post("$baseUrl/accounts:update") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(UpdatePasswordRequest(idToken, newPassword, returnSecureToken = true))
        }
        if (response.status.isSuccess()) {
            val body = response.body<UpdatePasswordResponse>()
            return FirebaseSession(
                uid = body.localId,
                email = body.email ?: email,
                idToken = body.idToken,
                refreshToken = body.refreshToken,
                expiresAt = Clock.System.now() + Duration.parse("${body.expiresIn}s"),
            )
        }
        throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    /**
     * The three action-code senders differ only in requestType and in whether the user is
     * identified by idToken or by email. All three share sendOobCode's error handling.
     */
    suspend fun sendEmailVerification(idToken: String, locale: String) =
        sendOobCode(OobRequest(requestType = "VERIFY_EMAIL", idToken = idToken), locale)

    suspend fun sendPasswordReset(email: String, locale: String) =
        sendOobCode(OobRequest(requestType = "PASSWORD_RESET", email = email), locale)

    suspend fun sendEmailChange(idToken: String, newEmail: String, locale: String) =
        sendOobCode(OobRequest(requestType = "VERIFY_AND_CHANGE_EMAIL", idToken = idToken, newEmail = newEmail), locale)

    /**
     * Nothing is returned on success; failure throws like every other call.
     */
    suspend fun deleteAccount(idToken: String) {
        val response = httpClient.post("$baseUrl/accounts:delete") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(IdTokenRequest(idToken))
        }
        if (!response.status.isSuccess()) throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    private suspend fun sendOobCode(request: OobRequest, locale: String) {
        val response = httpClient.post("$baseUrl/accounts:sendOobCode") {
            parameter("key", apiKey)
            // The locale travels as the X-Firebase-Locale header, separate from the JSON body.
            header("X-Firebase-Locale", locale)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    suspend fun refresh(refreshToken: String, email: String): FirebaseSession {
        // Refresh goes to secureTokenUrl with a form-encoded body instead of JSON.
        val response = httpClient.post("$secureTokenUrl/token") {
            parameter("key", apiKey)
            setBody(FormDataContent(Parameters.build {
                append("grant_type", "refresh_token")
                append("refresh_token", refreshToken)
            }))
        }
        if (response.status.isSuccess()) {
            val body = response.body<RefreshResponse>()
            // The refresh reply gives userId rather than localId and carries no email, so the
            // session uses the email the caller passed in. The refreshToken may differ from the
            // one sent.
            return FirebaseSession(
                uid = body.userId,
                email = email,
                idToken = body.idToken,
                refreshToken = body.refreshToken,
                expiresAt = Clock.System.now() + Duration.parse("${body.expiresIn}s"),
            )
        }
        throw FirebaseAuthException(parseErrorMessage(response.bodyAsText()))
    }

    /**
     * Shared by signUp and signInWithGoogle to turn an expiresIn string of seconds into an
     * absolute expiresAt.
     */
    private fun session(uid: String, email: String, idToken: String, refreshToken: String, expiresIn: String) =
        FirebaseSession(uid, email, idToken, refreshToken, Clock.System.now() + Duration.parse("${expiresIn}s"))

    /**
     * Reads error.message from Firebase's JSON error body, such as "EMAIL_EXISTS". A body that
     * doesn't decode that way, including one that isn't JSON, is returned unchanged. The body's
     * other keys (code, errors) are skipped.
     */
    private fun parseErrorMessage(rawBody: String): String =
        try {
            // A body such as {"error":{"code":400,"message":"EMAIL_EXISTS"}} yields
            // "EMAIL_EXISTS".
            errorJson.decodeFromString(ErrorResponse.serializer(), rawBody).error.message
        } catch (e: Exception) {
            // Catching Exception means a decode failure never replaces the HTTP error. The caller
            // still gets a FirebaseAuthException holding the raw text.
            rawBody
        }

    private companion object {
        /**
         * Kept in the companion so one configured Json instance serves every error parse.
         */
        val errorJson = Json { ignoreUnknownKeys = true }
    }
}
