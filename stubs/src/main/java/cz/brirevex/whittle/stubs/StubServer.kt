// Stand-in replacement for the program's server, written for local runs and tests (not the real service).
// One loopback listener serves what the program's clients call: devices, account, billing (every account unpaid),
// /sync, /vaults, Google Tasks connect and /client/policy.json, plus the stand-in sign-in service (/identity,
// /securetoken) and Google loopback sign-in (/google). All state is in memory and is lost on exit; the client policy
// and the beta round are read from the policy file.
package cz.brirevex.whittle.stubs

import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.BetaRoundInfo
import cz.brirevex.whittle.core.sync.account.BetaState
import cz.brirevex.whittle.core.sync.account.ConsentStatus
import cz.brirevex.whittle.core.sync.account.DEVICE_TOKEN_HEADER
import cz.brirevex.whittle.core.sync.account.DeviceErrors
import cz.brirevex.whittle.core.sync.account.PlanSource
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.client.CHANNEL_ENDED_HEADER
import cz.brirevex.whittle.core.sync.client.CLIENT_HEADER
import cz.brirevex.whittle.core.sync.client.ClientInfo
import cz.brirevex.whittle.core.sync.client.ClientPolicy
import cz.brirevex.whittle.core.sync.client.ClientVerdict
import cz.brirevex.whittle.core.sync.client.MIN_VERSION_HEADER
import cz.brirevex.whittle.core.sync.client.UPDATE_URL_HEADER
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksStatus
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import kotlin.time.Clock
import kotlin.time.Instant

const val DEFAULT_PORT = 8787
const val DEFAULT_API_KEY = "local-stub-key"

/** Destructive calls need a sign-in (ID token `auth_time`) at most this old. */
internal const val RECENT_AUTH_SECONDS = 5 * 60L

/**
 * `--port N` (or env WHITTLE_STUB_PORT, default 8787), `--policy FILE` (default stubs/policy.json, relative to the
 * working directory), `--api-key KEY`, `--google-email ADDRESS`. Started here, it never serves POST /test/plan: only a
 * test's own `StubServer(testBilling = true)` may give an account a paid tier.
 */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StubServer(
        port = arg("--port")?.toInt() ?: System.getenv("WHITTLE_STUB_PORT")?.toIntOrNull() ?: DEFAULT_PORT,
        policyFile = File(arg("--policy") ?: "stubs/policy.json"),
        apiKey = arg("--api-key") ?: DEFAULT_API_KEY,
        googleEmail = arg("--google-email") ?: "google.user@example.test",
    ).start()
    println("Whittle stub server on ${server.baseUrl} (policy ${server.policyFile.absolutePath}, api key ${server.apiKey})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

class StubServer(
    private val port: Int = 0,
    val policyFile: File = File("stubs/policy.json"),
    /** Only with this set may a caller give an account a paid tier (POST /test/plan); set by a test's own call alone. */
    val testBilling: Boolean = false,
    val apiKey: String = DEFAULT_API_KEY,
    internal val googleEmail: String = "google.user@example.test",
    internal val termsVersion: String = "1.0",
) {
    private var server: EmbeddedServer<*, *>? = null

    /** `http://127.0.0.1:<port>` once started. */
    lateinit var baseUrl: String
        private set

    internal val tokens = TokenSigner()
    internal val identity = Identity(this)
    internal val lock = Any()
    internal val accounts = HashMap<String, Account>()
    internal val devices = HashMap<String, Device>()

    fun start(): StubServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { module() }.start(wait = false)
        server = s
        baseUrl = "http://127.0.0.1:" + runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private fun Application.module() {
        install(ContentNegotiation) { json(stubJson) }
        intercept(ApplicationCallPipeline.Plugins) {
            val call = context
            try {
                clientGate(call)
                proceed()
            } catch (e: Fail) {
                e.headers.forEach { (k, v) -> call.response.header(k, v) }
                if (e.body != null) call.respond(e.status, e.body)
                else call.respondText(e.message ?: "", ContentType.Text.Plain, e.status)
            } catch (e: BadRequestException) {
                call.respond(HttpStatusCode.BadRequest, errorBody("bad_request", e.cause?.message ?: e.message ?: "Bad request"))
            } catch (e: SerializationException) {
                call.respond(HttpStatusCode.BadRequest, errorBody("bad_request", e.message ?: "Bad request"))
            }
        }
        routing {
            identityRoutes(this@StubServer)
            accountRoutes(this@StubServer)
            syncRoutes(this@StubServer)
            vaultRoutes(this@StubServer)
            get("/client/policy.json") {
                val text = runCatching { policyFile.readText() }.getOrNull()
                if (text == null || ClientPolicy.parse(text) == null) throw Fail(HttpStatusCode.NotFound, errorBody("no_policy", "No client policy."))
                call.respondText(text, ContentType.Application.Json)
            }
        }
    }

    /** Answers 426 to a program client whose version the policy file no longer supports. */
    private fun clientGate(call: ApplicationCall) {
        val path = call.request.path()
        if (path == "/client/policy.json" || path.startsWith("/identity") || path.startsWith("/securetoken") ||
            path.startsWith("/google") || path == "/account/google-tasks/callback") return
        val policy = runCatching { ClientPolicy.parse(policyFile.readText()) }.getOrNull() ?: return
        val info = ClientInfo.parse(call.request.header(CLIENT_HEADER))
        val verdict = when {
            info != null -> policy.evaluate(info, isWindows = info.platform.contains("windows", ignoreCase = true))
            policy.requireClientHeader -> ClientVerdict.Unsupported(min = null, url = null, channelEnded = false)
            else -> return
        }
        if (verdict !is ClientVerdict.Unsupported) return
        throw Fail(
            HttpStatusCode.UpgradeRequired, errorBody("client_unsupported", "This version of the app is no longer supported."),
            headers = buildMap {
                verdict.min?.let { put(MIN_VERSION_HEADER, it) }
                verdict.url?.let { put(UPDATE_URL_HEADER, it) }
                if (verdict.channelEnded) put(CHANNEL_ENDED_HEADER, "true")
            },
        )
    }

    internal inline fun <T> locked(block: () -> T): T = synchronized(lock, block)

    internal fun account(uid: String) = accounts.getOrPut(uid) { Account(uid) }

    /** The uid and sign-in time of a valid stand-in ID token in the Authorization header, else 401. */
    internal fun bearer(call: ApplicationCall): Pair<String, Long> {
        val token = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")?.trim()
        val claims = token?.let { identity.verifyIdToken(it) }
            ?: throw Fail(HttpStatusCode.Unauthorized, null, "Invalid or missing ID token.",
                mapOf(HttpHeaders.WWWAuthenticate to "Bearer error=\"invalid_token\""))
        return claims["user_id"]!!.jsonPrimitive.content to claims["auth_time"]!!.jsonPrimitive.long
    }

    /** Bearer plus the device header, checked on every call but device registration. */
    internal fun caller(call: ApplicationCall, recentAuth: Boolean = false): Caller {
        val (uid, authTime) = bearer(call)
        val token = call.request.header(DEVICE_TOKEN_HEADER)?.takeIf { it.isNotBlank() }
            ?: throw deviceFail(HttpStatusCode.Unauthorized, DeviceErrors.TOKEN_REQUIRED, "This device is not registered.")
        return locked {
            val device = devices.values.firstOrNull { it.token == token && it.uid == uid }
                ?: throw deviceFail(HttpStatusCode.Unauthorized, DeviceErrors.UNKNOWN, "Unknown device.")
            if (device.revoked) throw deviceFail(HttpStatusCode.Forbidden, DeviceErrors.REVOKED, "This device was signed out.")
            if (recentAuth && now().epochSeconds - authTime > RECENT_AUTH_SECONDS) {
                throw deviceFail(HttpStatusCode.Unauthorized, DeviceErrors.REAUTHENTICATION_REQUIRED, "Sign in again to do this.")
            }
            device.lastSeenAt = now()
            Caller(uid, account(uid), device)
        }
    }

    /** The beta round of the policy file (its `beta` object), the same for every account; null when it has none. */
    internal fun betaRound(): BetaRoundInfo? =
        runCatching { stubJson.decodeFromString<BetaPolicy>(policyFile.readText()).beta }.getOrNull()

    internal fun plan(account: Account): AccountPlan = if (account.tier == PlanTier.FREE) {
        AccountPlan(PlanTier.FREE, active = false, syncDomains = emptyList(), enforced = true)
    } else {
        AccountPlan(account.tier, PlanSource.MANUAL, active = true, syncDomains = account.tier.domains.toList(), enforced = true)
    }
}

internal val stubJson = Json { ignoreUnknownKeys = true }

@Serializable
private class BetaPolicy(val beta: BetaRoundInfo? = null)

internal fun now(): Instant = Clock.System.now()

internal class Fail(
    val status: HttpStatusCode,
    val body: JsonElement?,
    text: String? = null,
    val headers: Map<String, String> = emptyMap(),
) : Exception(text)

internal fun errorBody(error: String, message: String) = buildJsonObject { put("error", error); put("message", message) }

internal fun deviceFail(status: HttpStatusCode, error: String, message: String) = Fail(status, errorBody(error, message))

internal class Caller(val uid: String, val account: Account, val device: Device)

internal class Device(
    val id: String,
    val uid: String,
    val installId: String,
    val name: String,
    val platform: String,
    val createdAt: Instant,
    var token: String,
) {
    var lastSeenAt: Instant? = null
    var revoked = false
}

internal class Account(val uid: String) {
    var tier = PlanTier.FREE
    var consent: ConsentStatus? = null
    var betaState = BetaState.NONE
    val accessTokens = mutableListOf<AccessToken>()
    var googleTasks: GoogleTasksStatus? = null
    val sync = SyncData()
    val vaults = HashMap<String, Vault>()
}

internal class AccessToken(val id: String, val label: String?, val hash: String, val last4: String, val createdAt: Instant)
