// Stand-in written for local runs and tests: the device, account, billing (every account unpaid; only a test's own
// StubServer(testBilling = true) may set a tier), beta (the policy file's round), access-token, connected-app and
// Google Tasks connect routes of the program's server.
package cz.brirevex.whittle.stubs

import cz.brirevex.whittle.core.sync.account.AcceptConsentRequest
import cz.brirevex.whittle.core.sync.account.AccountSubscription
import cz.brirevex.whittle.core.sync.account.BetaJoinRequest
import cz.brirevex.whittle.core.sync.account.BetaState
import cz.brirevex.whittle.core.sync.account.BetaStatus
import cz.brirevex.whittle.core.sync.account.BillingInfo
import cz.brirevex.whittle.core.sync.account.ConnectedApp
import cz.brirevex.whittle.core.sync.account.ConnectedAppKinds
import cz.brirevex.whittle.core.sync.account.ConsentStatus
import cz.brirevex.whittle.core.sync.account.CreateTokenRequest
import cz.brirevex.whittle.core.sync.account.CreateTokenResponse
import cz.brirevex.whittle.core.sync.account.DeviceInfo
import cz.brirevex.whittle.core.sync.account.PlanSource
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.RegisterDeviceRequest
import cz.brirevex.whittle.core.sync.account.RegisterDeviceResponse
import cz.brirevex.whittle.core.sync.account.RevokeDevicesResponse
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksStatus
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import java.util.UUID

private const val TASKS_CLIENT_ID = "whittle-google-tasks"

@Serializable
private data class DeleteAfterImport(val deleteAfterImport: Boolean)

@Serializable
private data class TestPlan(val uid: String, val tier: PlanTier)

internal fun Route.accountRoutes(s: StubServer) {
    post("/devices/register") {
        val (uid, _) = s.bearer(call)
        val req = call.receive<RegisterDeviceRequest>()
        if (req.deviceId.isBlank() || req.platform.isBlank()) throw Fail(HttpStatusCode.BadRequest, errorBody("bad_request", "deviceId and platform are required."))
        val device = s.locked {
            s.account(uid)
            // The same install signing in again keeps its device id; its old token stops working.
            s.devices.values.firstOrNull { it.uid == uid && it.installId == req.deviceId && !it.revoked }
                ?.also { it.token = randomToken("wdt_") }
                ?: Device(UUID.randomUUID().toString(), uid, req.deviceId, req.name.ifBlank { req.platform }, req.platform, now(), randomToken("wdt_"))
                    .also { s.devices[it.id] = it }
        }
        call.respond(RegisterDeviceResponse(device.id, device.token))
    }
    get("/devices") {
        val c = s.caller(call)
        val list = s.locked {
            s.devices.values.filter { it.uid == c.uid && !it.revoked }.sortedBy { it.createdAt }.map {
                DeviceInfo(it.id, it.name, it.platform, it.createdAt.toString(), it.lastSeenAt?.toString(), current = it === c.device)
            }
        }
        call.respond(list)
    }
    delete("/devices/{id}") {
        val c = s.caller(call, recentAuth = true)
        s.locked {
            val device = s.devices[call.parameters["id"]]?.takeIf { it.uid == c.uid && !it.revoked }
                ?: throw Fail(HttpStatusCode.NotFound, errorBody("not_found", "No such device."))
            s.revoke(device, c.account)
        }
        call.respond(HttpStatusCode.NoContent)
    }
    post("/devices/revoke-others") {
        val c = s.caller(call, recentAuth = true)
        val count = s.locked {
            val others = s.devices.values.filter { it.uid == c.uid && !it.revoked && it !== c.device }
            others.forEach { s.revoke(it, c.account) }
            others.size
        }
        call.respond(RevokeDevicesResponse(count))
    }
    post("/devices/logout") {
        val c = s.caller(call)
        s.locked {
            s.revoke(c.device, c.account)
            // Signed out by its own hand: the token becomes unknown rather than revoked.
            s.devices.remove(c.device.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }
    delete("/account") {
        val c = s.caller(call, recentAuth = true)
        s.locked {
            s.accounts.remove(c.uid)
            s.devices.values.removeAll { it.uid == c.uid }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/account/consent") {
        val c = s.caller(call)
        call.respond(s.locked { c.account.consent } ?: ConsentStatus())
    }
    post("/account/consent") {
        val c = s.caller(call)
        val req = call.receive<AcceptConsentRequest>()
        if (req.termsVersion != s.termsVersion) {
            throw Fail(HttpStatusCode.BadRequest, errorBody("terms_version", "The current terms version is ${s.termsVersion}."))
        }
        val status = ConsentStatus(req.termsVersion, now().toString())
        s.locked { c.account.consent = status }
        call.respond(status)
    }
    get("/account/entitlements") {
        val c = s.caller(call)
        call.respond(s.locked { s.plan(c.account) })
    }
    get("/account/billing") {
        val c = s.caller(call)
        val tier = s.locked { c.account.tier }
        val subs = if (tier == PlanTier.FREE) emptyList() else listOf(AccountSubscription(PlanSource.MANUAL, tier, "active", true))
        call.respond(BillingInfo(paddle = false, play = false, subscriptions = subs))
    }
    // No payment provider exists here: nothing can be bought, so every account stays unpaid.
    for (path in listOf("/account/billing/paddle/checkout", "/account/billing/paddle/change/preview", "/account/billing/paddle/change", "/account/billing/portal")) {
        post(path) {
            s.caller(call)
            throw Fail(HttpStatusCode.ServiceUnavailable, errorBody("billing_unavailable", "Payments are not available on this server."))
        }
    }
    post("/account/billing/play") {
        s.caller(call)
        throw Fail(HttpStatusCode.UnprocessableEntity, errorBody("purchase_invalid", "The purchase could not be verified."))
    }
    if (s.testBilling) {
        post("/test/plan") {
            val req = call.receive<TestPlan>()
            s.locked { s.account(req.uid).tier = req.tier }
            call.respond(HttpStatusCode.NoContent)
        }
    }

    get("/account/beta") {
        val c = s.caller(call)
        call.respond(s.locked { BetaStatus(s.betaRound(), c.account.betaState) })
    }
    post("/account/beta/request") {
        val c = s.caller(call)
        call.receive<BetaJoinRequest>()
        call.respond(s.locked {
            BetaStatus(s.betaRound(), c.account.betaState)
                .let { if (it.canRequest) it.copy(state = BetaState.REQUESTED) else it }.also { c.account.betaState = it.state }
        })
    }

    get("/account/connections") {
        val c = s.caller(call)
        call.respond(s.locked {
            c.account.accessTokens.map { ConnectedApp(it.id, ConnectedAppKinds.TOKEN, it.label, it.last4, it.createdAt.toString()) }
        })
    }
    delete("/account/connections/{kind}/{id}") {
        val c = s.caller(call)
        val removed = s.locked {
            call.parameters["kind"] == ConnectedAppKinds.TOKEN && c.account.accessTokens.removeAll { it.id == call.parameters["id"] }
        }
        if (!removed) throw Fail(HttpStatusCode.NotFound, errorBody("not_found", "No such connection."))
        call.respond(HttpStatusCode.NoContent)
    }
    post("/account/tokens") {
        val c = s.caller(call)
        val label = call.receive<CreateTokenRequest>().label?.trim()?.takeIf { it.isNotEmpty() }
        val token = randomToken("wpat_")
        s.locked { c.account.accessTokens += AccessToken(UUID.randomUUID().toString(), label, sha256Hex(token), token.takeLast(4), now()) }
        call.respond(CreateTokenResponse(token))
    }
    get("/.well-known/oauth-protected-resource/mcp") {
        call.respond(buildJsonObject {
            put("resource", "${s.baseUrl}/mcp")
            putJsonArray("bearer_methods_supported") { add("header") }
        })
    }

    get("/account/google-tasks") {
        val c = s.caller(call)
        call.respond(s.locked { c.account.googleTasks } ?: GoogleTasksStatus(connected = false))
    }
    get("/account/google-tasks/authorize") {
        val c = s.caller(call)
        if (!s.locked { c.account.tier.tasks }) {
            throw Fail(HttpStatusCode.PaymentRequired, buildJsonObject { put("message", "Google Tasks import needs a plan with task sync.") })
        }
        val state = s.identity.newTasksState(c.uid)
        // This authorization URL points at the stub's own Google routes under baseUrl, not at
        // Google's accounts.google.com, so the whole connect flow stays on the local server.
        val url = URLBuilder("${s.baseUrl}/google/o/oauth2/v2/auth").apply {
            parameters.append("client_id", TASKS_CLIENT_ID)
            parameters.append("redirect_uri", "${s.baseUrl}/account/google-tasks/callback")
            parameters.append("response_type", "code")
            parameters.append("scope", "https://www.googleapis.com/auth/tasks")
            parameters.append("state", state)
        }.buildString()
        call.respond(buildJsonObject { put("authorizeUrl", url) })
    }
    // Reached by the browser after the stand-in Google consent; no app headers here.
    get("/account/google-tasks/callback") {
        val uid = s.identity.takeTasksState(call.parameters["state"].orEmpty())
        val email = call.parameters["code"]?.let {
            s.identity.exchangeCode(it, TASKS_CLIENT_ID, "${s.baseUrl}/account/google-tasks/callback", verifier = null)
        }
        if (uid == null || email == null) throw Fail(HttpStatusCode.BadRequest, null, "The Google Tasks connection failed; try again from the app.")
        s.locked { s.accounts[uid]?.let { it.googleTasks = GoogleTasksStatus(true, email, it.googleTasks?.deleteAfterImport ?: false) } }
        call.respondText("<html><body>Google Tasks connected. You can close this window.</body></html>", ContentType.Text.Html)
    }
    delete("/account/google-tasks") {
        val c = s.caller(call)
        s.locked { c.account.googleTasks = null }
        call.respond(HttpStatusCode.NoContent)
    }
    patch("/account/google-tasks") {
        val c = s.caller(call)
        val req = call.receive<DeleteAfterImport>()
        s.locked {
            val link = c.account.googleTasks ?: throw Fail(HttpStatusCode.Conflict, buildJsonObject { put("message", "Google Tasks isn't connected.") })
            c.account.googleTasks = link.copy(deleteAfterImport = req.deleteAfterImport)
        }
        call.respond(HttpStatusCode.NoContent)
    }
}

/** Marks [device] revoked and takes it out of every vault it could open; those vaults then need a new key. */
internal fun StubServer.revoke(device: Device, account: Account) {
    device.revoked = true
    for (vault in account.vaults.values) {
        val row = vault.recipients.remove(device.id) ?: continue
        if (row.wrap != null) vault.rotationNeeded = true
    }
}
