/*
 * Exercises the vault screen's state holders the way its buttons call them, over real HTTP to a
 * StubServer with test billing on. screen() signs up, or signs in again for a second install,
 * optionally sets the plan tier through the server's test endpoint, registers the install for a
 * device token, and wires a VaultHub whose sessions share one in-memory database, one key store
 * and the app scope. Work the screen launches runs as children of the ui Job, and settle joins
 * them so each assertion sees finished results. stop cancels both scopes and closes the client and
 * the server after every test.
 */
package cz.brirevex.whittle.desktop.ui

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.VaultItemRepository
import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.RegisterDeviceRequest
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthClient
import cz.brirevex.whittle.core.sync.auth.SecretStore
import cz.brirevex.whittle.core.sync.vault.SecretStoreVaultDeviceKeys
import cz.brirevex.whittle.core.sync.vault.VaultClient
import cz.brirevex.whittle.core.sync.vault.VaultCrypto
import cz.brirevex.whittle.core.sync.vault.VaultHub
import cz.brirevex.whittle.core.sync.vault.VaultPhase
import cz.brirevex.whittle.core.sync.vault.VaultSession
import cz.brirevex.whittle.core.sync.vault.VaultsPhase
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.vault_error_wrong_account_password
import cz.brirevex.whittle.stubs.StubServer
import cz.brirevex.whittle.ui.NewNotePlan
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jetbrains.compose.resources.getString

/**
 * Keeps secrets in a map that lives only as long as one test's key store.
 */
private class MemorySecrets : SecretStore {
    val values = mutableMapOf<String, String>()
    override fun save(key: String, value: String) { values[key] = value }
    /**
     * Returns null for a key that was never saved or was deleted.
     */
    override fun read(key: String) = values[key]
    override fun delete(key: String) { values.remove(key) }
}

/** The vault screen's state helpers against the stand-in server (test billing on), as its buttons call them. */
class VaultScreenTest {
    private val server = StubServer(policyFile = File("no-policy.json"), testBilling = true).start()
    /**
     * ignoreUnknownKeys lets responses carry fields that the client's models do not declare.
     */
    private val http = HttpClient(CIO) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
    private val auth = FirebaseAuthClient(http, server.apiKey, "${server.baseUrl}/identity/v1", "${server.baseUrl}/securetoken/v1")
    /**
     * SupervisorJob keeps one failed child from cancelling the hub's and sessions' other work.
     */
    private val app = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Parent of every coroutine the screen starts, which is how settle finds them.
     */
    private val ui = Job()

    @AfterTest
    fun stop() {
        app.cancel()
        ui.cancel()
        http.close()
        server.stop()
    }

    /** A signed-up account (on [tier] when given; signed in again for another [install]) with one registered install, and the screen over its hub. */
    private suspend fun screen(email: String, tier: PlanTier?, install: String = "i1"): VaultsScreenState {
        // The first install signs up; any other signs in with the same password, so a second call
        // for one email reuses that account.
        val s = if (install == "i1") auth.signUp(email, "secret-1") else auth.signInWithPassword(email, "secret-1")
        // A null tier skips the plan change; the unpaid test relies on the account then having no
        // vaults in its plan.
        if (tier != null) {
            http.post("${server.baseUrl}/test/plan") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("uid", s.uid); put("tier", tier.name) })
            }
        }
        // The lambda reads token when called, so registration itself goes out without a device
        // token and later calls send the one it returned.
        var token: String? = null
        token = AccountClient(http, server.baseUrl, { s.idToken }, { token }).register(RegisterDeviceRequest(install, install, "desktop")).deviceToken
        // Each screen gets its own in-memory database, so two installs of one account share no
        // local state.
        val db = createWhittleDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { WhittleDatabase.Schema.create(it) })
        val client = VaultClient(http, server.baseUrl, { s.idToken }, { token })
        // One key store serves the hub and every session of this install.
        val keys = SecretStoreVaultDeviceKeys(MemorySecrets())
        // One VaultSession per vault id, with its own vault client and item repository, a minimal
        // KDF cost (1024 KiB, one iteration) to keep tests fast, and identity confirmation that
        // signs in again with the typed password.
        val hub = VaultHub(client, VaultListRepository(db), keys, { true }, app) { id ->
            VaultSession(
                id, client.forVault(id), VaultItemRepository(db, id), keys, install, { true }, app,
                kdfParams = { VaultCrypto.newKdfParams(memoryKiB = 1024, iterations = 1) },
                confirmIdentity = { auth.signInWithPassword(email, it) },
            )
        }
        // The screen's scope is a child of ui, which is what settle waits on.
        return VaultsScreenState(hub, CoroutineScope(ui + Dispatchers.Default))
    }

    /** Waits for what the screen's runner started. */
    private suspend fun settle() = ui.children.toList().joinAll()

    @Test
    fun createWriteLockUnlockRenameDelete() = runBlocking {
        // The ALL tier lets the account create vaults; refresh must finish before canWrite
        // reflects it.
        val screen = screen("ann@example.com", PlanTier.ALL)
        screen.refresh(); settle()
        assertEquals(VaultsPhase.READY to true, screen.vaults.state.value.phase to screen.vaults.state.value.canWrite)
        // The spaces around the name are trimmed on create, as the name check below shows.
        screen.name.value = " Family "
        screen.password.value = "pw"
        screen.create(); settle()
        val (id, code) = screen.created.value!!
        // After create the new vault is selected and the password field cleared.
        assertEquals(id to "", screen.selectedId to screen.password.value)
        // A code that fails to normalize gives null and fails the length check.
        assertEquals(24, VaultCrypto.normalizeRecoveryCode(code)?.length)
        val detail = screen.detail(screen.vaults.vault(id))
        val vault = detail.vault
        assertEquals("Family", vault.state.value.name)

        // The note is written while unlocked; settle lets the write finish before locking.
        detail.noteStore(vault.state.value.notes).create(Note("Work/Plans.md", "Plans", rawMarkdown = "secret", updatedAt = Clock.System.now()))
        settle()
        detail.lock()
        assertEquals(VaultPhase.LOCKED, vault.state.value.phase)
        detail.password.value = "wrong"
        detail.unlock(); settle()
        // A failed unlock keeps the typed password and reports the error on the screen.
        assertEquals("Wrong password." to "wrong", screen.error to detail.password.value)
        detail.password.value = "pw"
        detail.unlock(); settle()
        // A good unlock clears both, and the note written earlier reads back from storage.
        assertEquals(null to "", screen.error to detail.password.value)
        assertEquals("secret", detail.noteStore(vault.state.value.notes).find("Work/Plans.md")?.rawMarkdown)

        // A plain note moved in leaves the plain notes; moved out again it is planned as a plain note and leaves the vault.
        val removed = mutableListOf<String>()
        // The callback receives the plain note to remove once its copy is in the vault; here it
        // only records the path.
        moveNoteToVault(Note("Ideas.md", "Ideas", rawMarkdown = "idea", updatedAt = Clock.System.now()), vault) { removed += it.path }
        assertEquals(listOf("Ideas.md"), removed)
        val planned = mutableListOf<NewNotePlan>()
        // Moving out hands a new-note plan to the callback instead of writing the plain note, and
        // removes the note from the vault.
        detail.moveOut(vault.state.value.notes.single { it.title == "Ideas" }, emptyList(), emptyList()) { planned += it }
        settle()
        assertEquals("Ideas.md" to "idea", planned.single().note.path to planned.single().note.rawMarkdown)
        assertEquals(listOf("Plans"), vault.state.value.notes.map { it.title })

        detail.newName.value = "Home"
        detail.rename(); settle()
        assertEquals("Home", vault.state.value.name)

        // Deleting asks for the account password, which confirmIdentity checks by signing in; a
        // wrong one keeps the vault and sets the localized error.
        detail.accountPassword.value = "wrong-1"
        detail.delete(); settle()
        assertEquals(getString(Res.string.vault_error_wrong_account_password), screen.error)
        detail.accountPassword.value = "secret-1"
        detail.delete(); settle()
        assertNull(screen.error)
        assertEquals(emptyList(), screen.vaults.state.value.vaults)
    }

    @Test
    fun secondInstallUnlocksRightAfterApproval() = runBlocking {
        // The first install owns the vault; the second signs in to the same account without
        // changing its tier.
        val first = screen("cy@example.com", PlanTier.ALL)
        first.password.value = "pw"
        first.create(); settle()
        val id = first.created.value!!.first
        val second = screen("cy@example.com", null, install = "i2")
        val asking = second.detail(second.vaults.vault(id))
        // The second install must load the vault before it can ask to pair.
        asking.refresh(); settle()
        asking.requestPairing(); settle()
        val owner = first.detail(first.vaults.vault(id))
        // The owner must refresh to see the pending device before approving it.
        owner.refresh(); settle()
        owner.approve(owner.vault.state.value.devices.single { it.pending }); settle()
        // No background sync in between: the unlock itself has to see the approval.
        asking.unlockPaired(); settle()
        assertEquals(null to VaultPhase.UNLOCKED, second.error to asking.vault.state.value.phase)
    }

    @Test
    fun unpaidAccountCannotCreate() = runBlocking {
        val screen = screen("bo@example.com", tier = null)
        screen.refresh(); settle()
        // Without a plan canWrite is false; create still runs, reports the plan error and leaves
        // created null.
        assertEquals(false, screen.vaults.state.value.canWrite)
        screen.name.value = "Mine"
        screen.password.value = "pw"
        screen.create(); settle()
        assertEquals("Your plan does not include vaults." to null, screen.error to screen.created.value)
    }
}
