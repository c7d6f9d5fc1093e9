package cz.brirevex.whittle.stubs

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.FileVaultFileStore
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.SyncEngine
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.DeviceRejectedException
import cz.brirevex.whittle.core.sync.account.GoogleAccountExistsException
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.RegisterDeviceRequest
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthClient
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthException
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.vault.VaultApiException
import cz.brirevex.whittle.core.sync.vault.VaultClient
import cz.brirevex.whittle.core.sync.vault.VaultCrypto
import cz.brirevex.whittle.core.sync.vault.VaultItemUpsert
import cz.brirevex.whittle.core.sync.vault.VaultKeyPair
import cz.brirevex.whittle.core.sync.vault.VaultPushRequest
import cz.brirevex.whittle.core.sync.vault.VaultRecipientKind
import cz.brirevex.whittle.core.sync.vault.VaultRecipientUpsert
import cz.brirevex.whittle.core.sync.vault.VaultRecipientsRequest
import cz.brirevex.whittle.core.sync.vault.VaultRotateRequest
import cz.brirevex.whittle.core.sync.vault.VaultSetupRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.parameters
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class StubServerTest {
    private val server = StubServer(policyFile = File("no-policy.json"), testBilling = true).start()
    private val http = HttpClient(CIO) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
    private val auth = FirebaseAuthClient(http, server.apiKey, "${server.baseUrl}/identity/v1", "${server.baseUrl}/securetoken/v1")
    private val t0 = Instant.parse("2026-01-02T03:04:05Z")

    @AfterTest
    fun stop() {
        http.close()
        server.stop()
    }

    private suspend fun setTier(uid: String, tier: PlanTier) {
        http.post("${server.baseUrl}/test/plan") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("uid", uid); put("tier", tier.name) })
        }
    }

    /** A Google ID token from the stand-in loopback sign-in: authorize (redirect with a code), then the token call. */
    private suspend fun googleIdToken(email: String): String {
        val redirect = "http://127.0.0.1:9/cb"
        val location = HttpClient(CIO) { followRedirects = false }.use {
            it.get("${server.baseUrl}/google/o/oauth2/v2/auth") {
                parameter("client_id", "desktop"); parameter("redirect_uri", redirect)
                parameter("response_type", "code"); parameter("login_hint", email)
            }.headers[HttpHeaders.Location]!!
        }
        val tokens = http.submitForm("${server.baseUrl}/google/token", parameters {
            append("grant_type", "authorization_code"); append("code", Url(location).parameters["code"]!!)
            append("client_id", "desktop"); append("redirect_uri", redirect)
        }).body<JsonObject>()
        return tokens["id_token"]!!.jsonPrimitive.content
    }

    /** Registers an install of the signed-in account; its client and device token. */
    private suspend fun device(s: FirebaseSession, installId: String): Pair<AccountClient, String> {
        var token: String? = null
        val client = AccountClient(http, server.baseUrl, { s.idToken }, { token })
        token = client.register(RegisterDeviceRequest(installId, installId, "desktop")).deviceToken
        return client to token
    }

    private inner class Install(val session: FirebaseSession, id: String) {
        val db = createWhittleDatabase(
            JdbcSqliteDriver("jdbc:sqlite:" + Files.createTempDirectory("stub-$id").resolve("w.db"), schema = WhittleDatabase.Schema)
        )
        val dir = Files.createTempDirectory("stub-notes-$id").toFile()
        val tasks = TaskRepository(db)
        val notes = NoteRepository(db, FileVaultFileStore { dir })
        var refused = 0
        private val token = runBlocking { device(session, id).second }
        val engine = SyncEngine(
            http, server.baseUrl, id, tasks, ProjectRepository(db), notes, FolderRepository(db), LocalSyncMetaRepository(db),
            { session.idToken }, { token }, onPlanRefused = { refused++ },
        )
    }

    @Test
    fun `sign up, sign in and a revoked device`() = runBlocking {
        val created = auth.signUp("ann@example.com", "secret-1")
        assertEquals("EMAIL_EXISTS", assertFailsWith<FirebaseAuthException> { auth.signUp("ann@example.com", "other-1") }.message)
        assertEquals("INVALID_LOGIN_CREDENTIALS", assertFailsWith<FirebaseAuthException> { auth.signInWithPassword("ann@example.com", "wrong-1") }.message)
        val session = auth.signInWithPassword("ann@example.com", "secret-1")
        assertEquals(created.uid, session.uid)
        assertEquals(session.uid, auth.refresh(session.refreshToken, session.email).uid)

        // Google sign-in of the same address waits for the password, then links to the same account.
        val google = googleIdToken("ann@example.com")
        assertFailsWith<GoogleAccountExistsException> { auth.signInWithGoogle(google) }
        auth.signInWithGoogle(google, linkToIdToken = session.idToken)
        assertEquals(session.uid, auth.signInWithGoogle(googleIdToken("ann@example.com")).uid)

        val (laptop, _) = device(session, "laptop")
        val (phone, _) = device(session, "phone")
        laptop.revokeDevice(laptop.devices().single { !it.current }.id)
        assertEquals("device_revoked", assertFailsWith<DeviceRejectedException> { phone.plan() }.error)
        assertEquals(PlanTier.FREE, laptop.plan().tier)
    }

    @Test
    fun `sync is refused while unpaid, then round-trips between two installs with a conflict copy`() = runBlocking {
        val s = auth.signUp("bo@example.com", "secret-1")
        val a = Install(s, "a")
        val b = Install(s, "b")
        val task = Task("t1", "Buy milk", createdAt = t0, updatedAt = t0)
        a.tasks.upsert(task)
        a.notes.upsert(Note("Ideas.md", "Ideas", rawMarkdown = "one", updatedAt = t0))
        a.engine.syncNow()
        b.engine.syncNow()
        assertTrue(a.refused > 0)
        assertNull(b.tasks.findById("t1"))

        setTier(s.uid, PlanTier.BOTH)
        a.engine.syncNow()
        b.engine.syncNow()
        assertEquals(task, b.tasks.findById("t1"))
        assertEquals("one", b.notes.findByPath("Ideas.md")?.rawMarkdown)

        a.notes.upsert(a.notes.findByPath("Ideas.md")!!.copy(rawMarkdown = "from a"))
        b.notes.upsert(b.notes.findByPath("Ideas.md")!!.copy(rawMarkdown = "from b"))
        a.engine.syncNow()
        b.engine.syncNow()
        assertEquals("from a", b.notes.findByPath("Ideas.md")?.rawMarkdown)
        assertEquals("from b", b.notes.findByPath("Ideas (conflict).md")?.rawMarkdown)
    }

    @Test
    fun `vault created on one device and opened from another`() = runBlocking {
        val s = auth.signUp("cy@example.com", "secret-1")
        val tokenA = device(s, "a").second
        val tokenB = device(s, "b").second
        val vaultA = VaultClient(http, server.baseUrl, { s.idToken }, { tokenA }).forVault("v1")
        val vaultB = VaultClient(http, server.baseUrl, { s.idToken }, { tokenB }).forVault("v1")
        assertFalse(vaultA.state().canWrite)
        assertEquals("vault_plan", assertFailsWith<VaultApiException> { vaultA.setup(VaultSetupRequest(emptyList())) }.error)

        setTier(s.uid, PlanTier.ALL)
        assertFalse(vaultA.state().initialized)
        val key = VaultCrypto.newVaultKey()
        val kdf = VaultCrypto.newKdfParams(memoryKiB = 1024, iterations = 1)
        val password = VaultCrypto.passwordKeyPair("vault pw", kdf)
        val recovery = VaultCrypto.recoveryKeyPair(VaultCrypto.newRecoveryCode())
        fun sealed(k: ByteArray, kv: Int, id: String, kind: VaultRecipientKind, pair: VaultKeyPair) =
            VaultRecipientUpsert(id, kind, VaultCrypto.encode(pair.publicKey), VaultCrypto.seal(k, pair.publicKey, kv), kdf.takeIf { id == "password" })
        vaultA.setup(VaultSetupRequest(
            listOf(sealed(key, 1, "password", VaultRecipientKind.PASSWORD, password), sealed(key, 1, "recovery", VaultRecipientKind.RECOVERY, recovery)),
            controlKey = VaultCrypto.controlPublicKey(key),
        ))
        val blob = VaultCrypto.encryptItem(key, 1, "n1", "secret note".toByteArray())
        assertTrue(vaultA.push(VaultPushRequest("a", upserts = listOf(VaultItemUpsert("n1", 0, 1, blob)))).results.single().accepted)

        val state = vaultB.state()
        val row = state.recipients.single { it.id == "password" }
        val opened = VaultCrypto.open(row.wrap!!, VaultCrypto.passwordKeyPair("vault pw", row.kdf!!), state.keyVersion)
        val item = vaultB.items(0).items.single()
        assertEquals("secret note", String(VaultCrypto.decryptItem(opened, item.keyVersion, item.id, item.blob!!)))
        val stale = vaultB.push(VaultPushRequest("b", upserts = listOf(VaultItemUpsert("n1", 0, 1, blob)))).results.single()
        assertEquals(false to item.version, stale.accepted to stale.item?.version)

        // A paired device taken out asks for a new key; the rotation gives every item a new version.
        val deviceKey = VaultCrypto.generateKeyPair()
        vaultB.registerDeviceKey(VaultCrypto.encode(deviceKey.publicKey))
        val bId = vaultB.state().currentDeviceId!!
        vaultA.setRecipients(VaultRecipientsRequest(1, listOf(sealed(key, 1, bId, VaultRecipientKind.DEVICE, deviceKey))))
        vaultA.removeDevice(bId)
        assertTrue(vaultA.state().rotationNeeded)
        val key2 = VaultCrypto.newVaultKey()
        vaultA.rotate(VaultRotateRequest(
            1,
            listOf(sealed(key2, 2, "password", VaultRecipientKind.PASSWORD, password), sealed(key2, 2, "recovery", VaultRecipientKind.RECOVERY, recovery)),
            listOf(VaultItemUpsert("n1", item.version, 2, VaultCrypto.encryptItem(key2, 2, "n1", "secret note".toByteArray()))),
            "a",
        ))
        val rotated = vaultB.items(item.version)
        assertEquals(2 to 2, rotated.keyVersion to rotated.items.single().keyVersion)
        assertFalse(vaultA.state().rotationNeeded)
    }
}
