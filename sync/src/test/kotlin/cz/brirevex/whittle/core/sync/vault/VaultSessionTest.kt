/*
 * Tests VaultSession and VaultHub against an in-memory vault server behind MockEngine. Covered are
 * setup, locking and unlocking by password, recovery code or device key, pairing a second device,
 * and signed vault deletion. It also covers mapping server and network failures to
 * VaultFailureReason, the idle lock and the hub's vault list. Sessions share one FakeVaultServer,
 * but each has its own database and device key store, so two sessions with different device ids
 * act as two devices. The idle timer runs on a TestScope that tests advance by hand.
 */
package cz.brirevex.whittle.core.sync.vault

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.storage.VaultItemRepository
import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.account.DEVICE_TOKEN_HEADER
import cz.brirevex.whittle.core.sync.auth.SecretStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.serialization.json.Json

/** One vault kept in memory behind MockEngine; it stores what is posted. The device token is the device id. */
private class FakeVaultServer {
    /**
     * encodeDefaults makes replies carry every field, including the defaulted ones.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    var vaultId = ""; var initialized = false; var keyVersion = 0
    /**
     * counter is one version sequence for all items. Each accepted push takes the next value, and
     * the items listing reports it as the latest version.
     */
    var nameBlob: String? = null; var controlKey: String? = null; var counter = 0L
    /**
     * Recipients are kept in insertion order and keyed by recipient id. A device recipient's id is
     * the device id from the header.
     */
    val recipients = linkedMapOf<String, VaultRecipientDto>()
    val items = linkedMapOf<String, VaultItemDto>()
    /** When set, answers every call instead of the vault (status and JSON body; a null status throws an I/O failure). */
    var failure: Pair<HttpStatusCode?, String>? = null
    val http = HttpClient(MockEngine { handle(it) }) { install(ContentNegotiation) { json(json) } }

    fun client(device: String) = VaultClient(http, "https://vault.test", { "token" }, { device })

    /**
     * Stamps the current key version on the recipient and keeps any device name already stored for
     * that id.
     */
    private fun put(u: VaultRecipientUpsert) {
        recipients[u.id] = VaultRecipientDto(u.id, u.kind, u.publicKey, u.kdf, u.wrap, keyVersion, recipients[u.id]?.deviceName)
    }

    /**
     * Accepts a change only when base equals the item's current version, which is 0 for an absent
     * item; otherwise it returns the current item unchanged. For example, an item at 5 pushed with
     * base 4 is rejected, while base 5 stores it at ++counter.
     */
    private fun push(id: String, base: Long, make: (Long) -> VaultItemDto): VaultPushResult {
        val current = items[id]
        if ((current?.version ?: 0L) != base) return VaultPushResult(id, false, current)
        return make(++counter).also { items[id] = it }.let { VaultPushResult(id, true, it) }
    }

    /**
     * vaultId, controlKey and counter survive a reset, so versions keep rising if the vault is set
     * up again.
     */
    private fun reset() { initialized = false; keyVersion = 0; recipients.clear(); items.clear(); nameBlob = null }

    private suspend fun MockRequestHandleScope.handle(req: HttpRequestData): HttpResponseData {
        // A null status makes evaluating the respond arguments throw, so the client sees an I/O
        // failure instead of a reply.
        failure?.let { (status, body) ->
            return respond(body, status ?: throw IOException("down"), headersOf(HttpHeaders.ContentType, "application/json"))
        }
        // A one-segment path is the vault list. Otherwise segment 1 is the vault id, segment 2
        // picks the action (empty for the vault itself) and segment 3 is a recipient id.
        val seg = req.url.encodedPath.trim('/').split('/')
        val text = req.body.toByteArray().decodeToString()
        val device = req.headers[DEVICE_TOKEN_HEADER]
        // The list holds one summary only after setup, with a fixed creation time that the hub
        // test reads back.
        val out: Any = if (seg.size == 1) {
            VaultListResponse(if (initialized) listOf(VaultSummaryDto(vaultId, keyVersion, nameBlob, "2025-01-02T03:04:05Z")) else emptyList(), true, true)
        } else when ("${req.method.value} ${seg.getOrElse(2) { "" }}") {
            "GET " -> VaultState(initialized, keyVersion, false, true, true, recipients.values.toList(), device, nameBlob)
            "POST setup" -> json.decodeFromString<VaultSetupRequest>(text).let { r ->
                vaultId = seg[1]; initialized = true; keyVersion = 1; controlKey = r.controlKey; nameBlob = r.nameBlob
                // This runs after keyVersion is set to 1, so the initial recipients are stamped
                // with version 1.
                r.recipients.forEach(::put)
            }
            "PUT recipients" -> json.decodeFromString<VaultRecipientsRequest>(text).recipients.forEach(::put)
            "POST device-key" -> recipients.put(device!!, VaultRecipientDto(device, VaultRecipientKind.DEVICE,
                json.decodeFromString<VaultDeviceKeyRequest>(text).publicKey, deviceName = "Laptop $device")) ?: Unit
            "DELETE recipients" -> recipients.remove(seg[3]) ?: Unit
            "PUT name" -> { nameBlob = json.decodeFromString<VaultRenameRequest>(text).nameBlob }
            "GET items" -> req.url.parameters["since"]!!.toLong().let { since ->
                VaultItemsResponse(counter, keyVersion, items.values.filter { it.version > since })
            }
            "POST items" -> json.decodeFromString<VaultPushRequest>(text).let { r ->
                VaultPushResponse(
                    r.upserts.map { u -> push(u.id, u.baseVersion) { VaultItemDto(u.id, it, u.keyVersion, u.blob) } } +
                        r.deletes.map { d -> push(d.id, d.baseVersion) { VaultItemDto(d.id, it, keyVersion) } },
                )
            }
            "POST delete" -> json.decodeFromString<VaultDeleteRequest>(text).let { r ->
                check(r.keyVersion == keyVersion && VaultCrypto.verifyControl(controlKey!!, VaultCrypto.deleteMessage(r.keyVersion, r.timestamp), r.signature))
                // A delete clears the vault only after its signature verifies under the control
                // key for the current key version; otherwise check throws.
                reset()
            }
            "DELETE " -> reset()
            else -> return respond("", HttpStatusCode.NotFound)
        }
        // Only these four replies have bodies; every other action answers an empty object.
        val body = when (out) {
            is VaultListResponse -> json.encodeToString(out)
            is VaultState -> json.encodeToString(out)
            is VaultItemsResponse -> json.encodeToString(out)
            is VaultPushResponse -> json.encodeToString(out)
            else -> "{}"
        }
        return respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
    }
}

private class MemorySecrets : SecretStore {
    val values = mutableMapOf<String, String>()
    override fun save(key: String, value: String) { values[key] = value }
    override fun read(key: String) = values[key]
    override fun delete(key: String) { values.remove(key) }
}

/**
 * A Clock that tests move by hand, for the idle lock.
 */
private class FakeClock(var now: Instant = Instant.parse("2025-01-01T00:00:00Z")) : Clock {
    override fun now() = now
}

class VaultSessionTest {
    private val server = FakeVaultServer()
    /** Never advanced unless a test does, so the idle timer only runs where a test asks. */
    private val timer = TestScope()

    private fun database(): WhittleDatabase =
        createWhittleDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { WhittleDatabase.Schema.create(it) })

    /**
     * Each session gets a fresh database and a fresh secret store, so device keys never carry over
     * between sessions, even for the same device id. confirm checks the account password for
     * deleteVault, and the default accepts any.
     */
    private fun session(
        device: String,
        id: String = "v1",
        clock: Clock = Clock.System,
        confirm: suspend (String) -> Unit = {},
    ) = VaultSession(
        id, server.client(device).forVault(id), VaultItemRepository(database(), id),
        SecretStoreVaultDeviceKeys(MemorySecrets()), "install-$device", { true }, timer,
        clock = clock, kdfParams = { VaultCrypto.newKdfParams(memoryKiB = 1024, iterations = 1) },
        confirmIdentity = confirm,
    )

    /**
     * Runs block, expects a VaultFailure and returns its reason.
     */
    private suspend fun failure(block: suspend () -> Unit) = assertFailsWith<VaultFailure> { block() }.reason

    private fun note(title: String) = VaultNote("", title, "# $title", "Práce", setOf("t"), Instant.parse("2025-01-01T00:00:00Z"))

    @Test
    fun passwordFlows() = runBlocking {
        val vault = session("devA")
        vault.refresh()
        assertEquals(VaultPhase.NOT_SET_UP, vault.state.value.phase)
        // setUp returns the recovery code, which is used later to recover. The name comes back
        // trimmed.
        val code = vault.setUp("heslo", "  Tajné ")
        assertEquals(VaultPhase.UNLOCKED, vault.state.value.phase)
        assertEquals("Tajné", vault.state.value.name)

        val saved = vault.save(note("Plán"))
        // The first accepted push on the server gets version 1.
        assertEquals(1L, server.items[saved.id]?.version)
        assertEquals(false, vault.state.value.pendingUpload)
        vault.lock()
        assertEquals(VaultPhase.LOCKED, vault.state.value.phase)
        // Locking drops the decrypted notes from state.
        assertTrue(vault.state.value.notes.isEmpty())

        assertEquals(VaultFailureReason.WRONG_SECRET, failure { vault.unlockWithPassword("spatne") })
        vault.unlockWithPassword("heslo")
        assertEquals(listOf(saved), vault.state.value.notes)

        vault.rename("Nové")
        assertEquals("Nové", vault.state.value.name)
        // After the change, the old password no longer opens the vault.
        vault.changePassword("heslo2")
        vault.lock()
        assertEquals(VaultFailureReason.WRONG_SECRET, failure { vault.unlockWithPassword("heslo") })
        vault.unlockWithPassword("heslo2")

        vault.lock()
        // A fresh, valid code belongs to no recipient, so recovery fails as a wrong secret.
        assertEquals(VaultFailureReason.WRONG_SECRET, failure { vault.recover(VaultCrypto.newRecoveryCode(), "x") })
        // Recovery accepts the lowercased code and sets a new password in one step.
        vault.recover(code.lowercase(), "heslo3")
        assertEquals(VaultPhase.UNLOCKED, vault.state.value.phase)
        vault.lock()
        vault.unlockWithPassword("heslo3")

        // A synced note leaves a tombstone on the server, a never-synced one simply goes.
        vault.delete(saved.id)
        // The saved note had synced at version 1, so deleting it pushes a tombstone with no blob.
        assertNull(server.items[saved.id]!!.blob)
        assertTrue(vault.state.value.notes.isEmpty())
    }

    @Test
    fun deviceUnlockPairingAndSignedDelete() = runBlocking {
        val a = session("devA")
        a.refresh()
        a.setUp("heslo")
        a.save(note("Sdílená"))
        // Device unlock stores a device key, which lets this session unlock without the password.
        a.enableDeviceUnlock()
        assertTrue(a.state.value.deviceUnlockAvailable)
        // No presence gate on this platform: the device key opens without a prompt.
        assertEquals(false, a.state.value.deviceUnlockIsBiometric)
        a.lock()
        a.unlockWithDevice()
        assertEquals(VaultPhase.UNLOCKED, a.state.value.phase)

        val b = session("devB")
        b.refresh()
        // devB sees an existing vault that it cannot open yet, and it has no device key to try.
        assertEquals(VaultPhase.LOCKED, b.state.value.phase)
        assertEquals(VaultFailureReason.NO_DEVICE, failure { b.unlockWithDevice() })
        val pairing = b.requestPairing()
        assertEquals(pairing, b.state.value.ownPairingCode)
        a.refresh()
        val pending = a.state.value.devices.single { it.id == "devB" }
        // devA lists devB as a pending device with the same pairing code that devB shows.
        assertTrue(pending.pending && !pending.current && pending.pairingCode == pairing)
        assertTrue(a.state.value.devices.single { it.id == "devA" }.current)
        a.approveDevice("devB")
        b.refresh()
        // After approval, devB unlocks with its device key and reads the shared note.
        b.unlockWithDevice()
        assertEquals(listOf("Sdílená"), b.state.value.notes.map { it.title })
        // The one-shot pairing row is dropped once used.
        assertNull(server.recipients["devB"])

        // Without a presence gate a device cannot confirm a delete; the password can.
        assertEquals(VaultFailureReason.NO_DEVICE, failure { a.deleteOpenVault(null) })
        assertEquals(VaultFailureReason.WRONG_SECRET, failure { a.deleteOpenVault("spatne") })
        a.deleteOpenVault("heslo")
        // A correct password signs the delete, which the server verifies before resetting.
        assertEquals(false, server.initialized)
        assertEquals(VaultPhase.NOT_SET_UP, a.state.value.phase)
    }

    @Test
    fun failuresMapToReasons() = runBlocking {
        // In each case the server answers every call with that status and body, or fails with an
        // I/O error when the status is null.
        val cases = listOf(
            Triple(HttpStatusCode.PaymentRequired, """{"error":"vault_plan","message":"no"}""", VaultFailureReason.PLAN),
            Triple(HttpStatusCode.Unauthorized, """{"error":"reauthentication_required","message":"again"}""", VaultFailureReason.REAUTHENTICATE),
            Triple(HttpStatusCode.InternalServerError, "", VaultFailureReason.OTHER),
            Triple(null, "", VaultFailureReason.OFFLINE),
            // An answer the client cannot read is no network problem.
            Triple(HttpStatusCode.OK, "not json", VaultFailureReason.OTHER),
        )
        for ((status, body, reason) in cases) {
            server.failure = status to body
            assertEquals(reason, failure { session("devA").refresh() }, reason.name)
        }
        server.failure = null
        // This confirm accepts only ucet as the account password and throws a plain error
        // otherwise.
        val vault = session("devA") { if (it != "ucet") error("Wrong password") }
        vault.refresh()
        vault.setUp("heslo")
        vault.lock()
        // Saving needs an unlocked vault.
        assertEquals(VaultFailureReason.LOCKED, failure { vault.save(note("x")) })

        // A refused account password is a wrong secret, not offline; only I/O failures are offline.
        assertEquals(VaultFailureReason.WRONG_SECRET, failure { vault.deleteVault("spatne") })
        // An I/O failure while confirming is reported as OFFLINE.
        val offline = session("devA") { throw IOException("down") }
        assertEquals(VaultFailureReason.OFFLINE, failure { offline.deleteVault("ucet") })
        vault.deleteVault("ucet")
        assertEquals(false, server.initialized)
        assertEquals(VaultPhase.NOT_SET_UP, vault.state.value.phase)
    }

    @Test
    fun idleLockCountsActions() = runBlocking {
        val clock = FakeClock()
        val vault = session("devA", clock = clock)
        vault.refresh()
        vault.setUp("heslo")
        // Moves the clock, then lets the timer scope run whatever idle check is due.
        suspend fun tickAfter(minutes: Int) {
            clock.now += minutes.minutes
            timer.advanceTimeBy(16.seconds)
            timer.runCurrent()
        }
        tickAfter(4)
        vault.save(note("Práce"))
        tickAfter(4)
        // 8 minutes since unlock but 4 since the last action.
        assertEquals(VaultPhase.UNLOCKED, vault.state.value.phase)
        // Six minutes after the save the vault locks, so the idle limit lies above 4 minutes and
        // at most 6.
        tickAfter(2)
        assertEquals(VaultPhase.LOCKED, vault.state.value.phase)
    }

    @Test
    fun hubCreatesListsAndSignsOut() = runBlocking {
        val db = database()
        // The hub builds a session for each vault id through the factory, all on devA.
        val hub = VaultHub(server.client("devA"), VaultListRepository(db), SecretStoreVaultDeviceKeys(MemorySecrets()), { true }, timer) { id ->
            session("devA", id)
        }
        hub.refresh()
        assertEquals(VaultsPhase.READY, hub.state.value.phase)
        assertTrue(hub.state.value.canWrite && hub.state.value.vaults.isEmpty())
        // create returns the new vault id and its recovery code.
        val (id, code) = hub.create("Rodina", "heslo")
        assertNotNull(VaultCrypto.normalizeRecoveryCode(code))
        // Runs whatever is pending on the timer scope before the list is read.
        timer.runCurrent()
        val item = hub.state.value.vaults.single()
        assertEquals(id, item.id)
        assertEquals("Rodina", item.name)
        // createdAt is the fixed time the server puts in every summary.
        assertEquals(Instant.parse("2025-01-02T03:04:05Z"), item.createdAt)
        // The creating session is left unlocked.
        assertEquals(VaultPhase.UNLOCKED, hub.vault(id).state.value.phase)

        hub.onSignedOut()
        assertEquals(VaultsPhase.SIGNED_OUT, hub.state.value.phase)
        // Signing out clears the list.
        assertTrue(hub.state.value.vaults.isEmpty())
    }
}
