// Stand-in written for local runs and tests: the /vaults routes of the program's server. It keeps only ciphertext,
// recipients (key wraps) and item versions in memory; the plan gates every read and write (402, never 401/403).
package cz.brirevex.whittle.stubs

import cz.brirevex.whittle.core.sync.vault.VaultCrypto
import cz.brirevex.whittle.core.sync.vault.VaultDeleteRequest
import cz.brirevex.whittle.core.sync.vault.VaultDeviceKeyRequest
import cz.brirevex.whittle.core.sync.vault.VaultErrors
import cz.brirevex.whittle.core.sync.vault.VaultItemDto
import cz.brirevex.whittle.core.sync.vault.VaultItemsResponse
import cz.brirevex.whittle.core.sync.vault.VaultKdfParams
import cz.brirevex.whittle.core.sync.vault.VaultListResponse
import cz.brirevex.whittle.core.sync.vault.VaultPushRequest
import cz.brirevex.whittle.core.sync.vault.VaultPushResponse
import cz.brirevex.whittle.core.sync.vault.VaultPushResult
import cz.brirevex.whittle.core.sync.vault.VaultRecipientDto
import cz.brirevex.whittle.core.sync.vault.VaultRecipientKind
import cz.brirevex.whittle.core.sync.vault.VaultRecipientUpsert
import cz.brirevex.whittle.core.sync.vault.VaultRecipientsRequest
import cz.brirevex.whittle.core.sync.vault.VaultRenameRequest
import cz.brirevex.whittle.core.sync.vault.VaultRotateRequest
import cz.brirevex.whittle.core.sync.vault.VaultSetupRequest
import cz.brirevex.whittle.core.sync.vault.VaultState
import cz.brirevex.whittle.core.sync.vault.VaultSummaryDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.Base64
import kotlin.math.abs
import kotlin.time.Instant

internal class Recipient(
    val id: String,
    val kind: VaultRecipientKind,
    val publicKey: String,
    val wrap: String?,
    val kdf: VaultKdfParams?,
    val keyVersion: Int?,
    val updatedAt: Instant,
)

/** A set-up vault; an id absent from [Account.vaults] is not initialized. */
internal class Vault(val id: String, val createdAt: Instant) {
    var keyVersion = 1
    var rotationNeeded = false
    var controlKey: String? = null
    var nameBlob: String? = null
    var version = 0L
    val recipients = LinkedHashMap<String, Recipient>()
    val items = LinkedHashMap<String, VaultItemDto>()
}

private fun vaultFail(status: HttpStatusCode, error: String, message: String) = Fail(status, errorBody(error, message))
private fun invalid(message: String) = vaultFail(HttpStatusCode.BadRequest, VaultErrors.INVALID, message)

private fun isKey(b64: String) = runCatching { Base64.getDecoder().decode(b64).size == VaultCrypto.KEY_BYTES }.getOrDefault(false)
private fun isBlob(b64: String) = runCatching { Base64.getDecoder().decode(b64).isNotEmpty() }.getOrDefault(false)

internal fun Route.vaultRoutes(s: StubServer) {
    /** Runs [block] under the lock with the caller's vault; [write] demands a plan with the vault. */
    suspend fun <T> ApplicationCall.withVault(write: Boolean = true, block: (Caller, Vault) -> T): T {
        val c = s.caller(this)
        val id = parameters["id"]!!
        return s.locked {
            if (write && !c.account.tier.vault) throw vaultFail(HttpStatusCode.PaymentRequired, VaultErrors.PLAN, "Your plan doesn't include the vault.")
            val vault = c.account.vaults[id] ?: throw vaultFail(HttpStatusCode.NotFound, VaultErrors.NOT_INITIALIZED, "The vault is not set up.")
            block(c, vault)
        }
    }

    fun Vault.checkKeyVersion(kv: Int) {
        if (kv != keyVersion) throw vaultFail(HttpStatusCode.Conflict, VaultErrors.KEY_VERSION, "The vault key changed.")
    }

    fun Caller.recipient(up: VaultRecipientUpsert, kv: Int): Recipient {
        if (!isKey(up.publicKey) || !isBlob(up.wrap)) throw invalid("Bad recipient ${up.id}.")
        if (up.kind == VaultRecipientKind.PASSWORD && up.kdf == null) throw invalid("The password recipient needs its KDF parameters.")
        if (up.kind == VaultRecipientKind.DEVICE && s.devices[up.id]?.takeIf { it.uid == uid && !it.revoked } == null) {
            throw invalid("Unknown device ${up.id}.")
        }
        return Recipient(up.id, up.kind, up.publicKey, up.wrap, up.kdf, kv, now())
    }

    fun Vault.state(c: Caller) = VaultState(
        initialized = true,
        keyVersion = keyVersion,
        rotationNeeded = rotationNeeded,
        canRead = c.account.tier.vault,
        canWrite = c.account.tier.vault,
        recipients = recipients.values.map {
            val device = if (it.kind == VaultRecipientKind.DEVICE) s.devices[it.id] else null
            VaultRecipientDto(it.id, it.kind, it.publicKey, it.kdf, it.wrap, it.keyVersion, device?.name, device?.platform, it.updatedAt.toString())
        },
        currentDeviceId = c.device.id,
        nameBlob = nameBlob,
    )

    get("/vaults") {
        val c = s.caller(call)
        call.respond(s.locked {
            VaultListResponse(
                c.account.vaults.values.sortedBy { it.createdAt }.map { VaultSummaryDto(it.id, it.keyVersion, it.nameBlob, it.createdAt.toString()) },
                canRead = c.account.tier.vault,
                canWrite = c.account.tier.vault,
            )
        })
    }
    route("/vaults/{id}") {
        get {
            val c = s.caller(call)
            call.respond(s.locked {
                c.account.vaults[call.parameters["id"]!!]?.state(c)
                    ?: VaultState(initialized = false, canRead = c.account.tier.vault, canWrite = c.account.tier.vault, currentDeviceId = c.device.id)
            })
        }
        post("/setup") {
            val c = s.caller(call)
            val req = call.receive<VaultSetupRequest>()
            val id = call.parameters["id"]!!
            s.locked {
                if (!c.account.tier.vault) throw vaultFail(HttpStatusCode.PaymentRequired, VaultErrors.PLAN, "Your plan doesn't include the vault.")
                if (id in c.account.vaults) throw vaultFail(HttpStatusCode.Conflict, VaultErrors.ALREADY_INITIALIZED, "The vault is already set up.")
                val rows = req.recipients.map { c.recipient(it, 1) }
                if (rows.none { it.kind == VaultRecipientKind.PASSWORD }) throw invalid("A password recipient is required.")
                if (req.controlKey?.let(::isKey) == false) throw invalid("Bad control key.")
                c.account.vaults[id] = Vault(id, now()).apply {
                    rows.forEach { recipients[it.id] = it }
                    controlKey = req.controlKey
                    nameBlob = req.nameBlob
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
        put("/name") {
            val req = call.receive<VaultRenameRequest>()
            call.withVault { _, v -> v.checkKeyVersion(req.keyVersion); v.nameBlob = req.nameBlob }
            call.respond(HttpStatusCode.NoContent)
        }
        post("/device-key") {
            val req = call.receive<VaultDeviceKeyRequest>()
            if (!isKey(req.publicKey)) throw invalid("Bad public key.")
            call.withVault { c, v ->
                val row = v.recipients[c.device.id]
                // A new or changed key waits for another device to approve it (no wrap yet).
                if (row?.publicKey != req.publicKey) {
                    v.recipients[c.device.id] = Recipient(c.device.id, VaultRecipientKind.DEVICE, req.publicKey, null, null, null, now())
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
        put("/recipients") {
            val req = call.receive<VaultRecipientsRequest>()
            call.withVault { c, v ->
                v.checkKeyVersion(req.keyVersion)
                req.recipients.map { c.recipient(it, v.keyVersion) }.forEach { v.recipients[it.id] = it }
            }
            call.respond(HttpStatusCode.NoContent)
        }
        delete("/recipients/{rid}") {
            // Taking a device out is allowed without the plan.
            call.withVault(write = false) { _, v ->
                val row = v.recipients[call.parameters["rid"]] ?: throw vaultFail(HttpStatusCode.NotFound, VaultErrors.INVALID, "No such recipient.")
                if (row.kind != VaultRecipientKind.DEVICE) throw invalid("Only device recipients can be removed.")
                v.recipients.remove(row.id)
                if (row.wrap != null) v.rotationNeeded = true
            }
            call.respond(HttpStatusCode.NoContent)
        }
        get("/items") {
            val since = call.parameters["since"]?.toLongOrNull() ?: throw invalid("since is required.")
            call.respond(call.withVault { _, v ->
                VaultItemsResponse(v.version, v.keyVersion, v.items.values.filter { it.version > since }.sortedBy { it.version })
            })
        }
        post("/items") {
            val req = call.receive<VaultPushRequest>()
            call.respond(call.withVault { _, v ->
                req.upserts.forEach { v.checkKeyVersion(it.keyVersion); if (!isBlob(it.blob)) throw invalid("Bad item ${it.id}.") }
                val results = req.upserts.map { up ->
                    val current = v.items[up.id]
                    if ((current?.version ?: 0L) != up.baseVersion) VaultPushResult(up.id, false, current)
                    else VaultItemDto(up.id, ++v.version, up.keyVersion, up.blob).also { v.items[up.id] = it }.let { VaultPushResult(up.id, true, it) }
                } + req.deletes.map { del ->
                    val current = v.items[del.id]
                    when {
                        current == null -> VaultPushResult(del.id, true, null)
                        current.version != del.baseVersion -> VaultPushResult(del.id, false, current)
                        else -> VaultItemDto(del.id, ++v.version, current.keyVersion, null, now())
                            .also { v.items[del.id] = it }.let { VaultPushResult(del.id, true, it) }
                    }
                }
                VaultPushResponse(results)
            })
        }
        post("/rotate") {
            val req = call.receive<VaultRotateRequest>()
            call.withVault { c, v ->
                v.checkKeyVersion(req.fromKeyVersion)
                val next = v.keyVersion + 1
                val rows = req.recipients.map { c.recipient(it, next) }
                if (rows.none { it.kind == VaultRecipientKind.PASSWORD }) throw invalid("A password recipient is required.")
                val live = v.items.values.filter { it.blob != null }.associateBy { it.id }
                val complete = req.items.size == live.size && req.items.all { up ->
                    live[up.id]?.version == up.baseVersion && up.keyVersion == next && isBlob(up.blob)
                }
                if (!complete) throw invalid("Every item must be re-encrypted from its current version.")
                if (req.controlKey?.let(::isKey) == false) throw invalid("Bad control key.")
                v.keyVersion = next
                v.recipients.clear()
                rows.forEach { v.recipients[it.id] = it }
                // New versions, so other devices pull the re-encrypted blobs.
                req.items.forEach { v.items[it.id] = VaultItemDto(it.id, ++v.version, next, it.blob) }
                v.controlKey = req.controlKey
                v.nameBlob = req.nameBlob
                v.rotationNeeded = false
            }
            call.respond(HttpStatusCode.NoContent)
        }
        delete {
            // Reset: the account password was checked by the app, the server asks for a recent sign-in.
            val c = s.caller(call, recentAuth = true)
            s.locked { c.account.vaults.remove(call.parameters["id"]!!) }
            call.respond(HttpStatusCode.NoContent)
        }
        post("/delete") {
            val req = call.receive<VaultDeleteRequest>()
            call.withVault(write = false) { c, v ->
                v.checkKeyVersion(req.keyVersion)
                val key = v.controlKey ?: throw invalid("The vault has no control key.")
                if (abs(now().epochSeconds - req.timestamp) > RECENT_AUTH_SECONDS) throw invalid("The request is stale.")
                if (!VaultCrypto.verifyControl(key, VaultCrypto.deleteMessage(req.keyVersion, req.timestamp), req.signature)) {
                    throw invalid("Bad signature.")
                }
                c.account.vaults.remove(v.id)
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }
}
