/*
 * Runs the desktop account flows end to end against a local StubServer over real HTTP. Each
 * Install builds one computer's stack as the code wires it: a FileSecretStore in its own temp
 * directory, an AuthManager on the stub's identity endpoints, a DeviceManager and an
 * AccountSession, plus the Compose state that sign-in updates. The tests call the UI action
 * helpers, so error resources, busy flags and dialog state are checked alongside the server's
 * answers. A second Install in the same test shows how a device revocation reaches the other
 * computer.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.mutableStateOf
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.storage.FileVaultFileStore
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.SyncEngine
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.BetaState
import cz.brirevex.whittle.core.sync.account.DeviceAlert
import cz.brirevex.whittle.core.sync.account.DeviceManager
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.auth.AuthManager
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthClient
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.vault.SecretStoreVaultDeviceKeys
import cz.brirevex.whittle.core.sync.vault.VaultClient
import cz.brirevex.whittle.core.sync.vault.VaultHub
import cz.brirevex.whittle.desktop.DeviceTokenProvider
import cz.brirevex.whittle.desktop.IdTokenProvider
import cz.brirevex.whittle.desktop.SyncDomainsLoader
import cz.brirevex.whittle.desktop.SyncEngineDeviceTokenProvider
import cz.brirevex.whittle.desktop.SyncEngineIdTokenProvider
import cz.brirevex.whittle.desktop.auth.FileSecretStore
import cz.brirevex.whittle.desktop.handleDeviceAlert
import cz.brirevex.whittle.desktop.loginWithEmail
import cz.brirevex.whittle.desktop.signUpWithEmail
import cz.brirevex.whittle.stubs.StubServer
import cz.brirevex.whittle.ui.CreatedToken
import cz.brirevex.whittle.ui.DeviceTarget
import cz.brirevex.whittle.ui.changePasswordSubmit
import cz.brirevex.whittle.ui.createTokenAction
import cz.brirevex.whittle.ui.deleteAccountAction
import cz.brirevex.whittle.ui.login
import cz.brirevex.whittle.ui.passwordConfirmAction
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.StringResource

class AccountScreensTest {
    /**
     * The policy file path is relative to the working directory, so the tests must run from a
     * directory that sits beside the stubs folder.
     */
    private val server = StubServer(policyFile = File("../stubs/policy.json")).start()
    /**
     * ignoreUnknownKeys lets responses decode even when they carry fields the client models lack.
     */
    private val http = HttpClient(CIO) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
    /**
     * VaultHub receives this scope; it is cancelled after each test so that work started in it
     * does not outlive the server.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterTest
    fun stop() {
        scope.cancel()
        http.close()
        server.stop()
    }

    /** One computer as the program's main wires it: its own secrets, device and account session. */
    private inner class Install(id: String) {
        /**
         * The id is passed to both DeviceManager lambdas, and each install has its own temp
         * directory, so two installs in one test stay distinct devices with separate secrets.
         */
        val dir: File = Files.createTempDirectory("acct-$id").toFile()
        val store = FileSecretStore(File(dir, "secrets.properties"))
        val auth = AuthManager(FirebaseAuthClient(http, server.apiKey, "${server.baseUrl}/identity/v1", "${server.baseUrl}/securetoken/v1"), store)
        val devices = DeviceManager(store, { id }, { id }, "desktop")
        val account = AccountSession(auth, devices, AccountClient(http, server.baseUrl, IdTokenProvider(auth), DeviceTokenProvider(devices)), store)
        /**
         * signUpWithEmail and loginWithEmail update these, as the assertions after each sign-in
         * check.
         */
        val session = mutableStateOf<FirebaseSession?>(null)
        val showLogin = mutableStateOf(true)

        /** The login dialog's e-mail sign-in, with its message on failure. */
        suspend fun signIn(email: String, password: String): StringResource? = runLoginAction {
            // Returns null when sign-in succeeds; otherwise it returns the message resource, which
            // the tests compare by key.
            login(mutableStateOf(email), mutableStateOf(password)) { e, p -> loginWithEmail(account, session, showLogin, e, p) }
        }
    }

    @Test
    fun `the shipped beta round is closed and can be requested once`() = runBlocking<Unit> {
        // With the shipped policy the beta starts closed but requestable; one request moves it to
        // REQUESTED and turns canRequest off, and a later status read shows that this persisted.
        val a = Install("laptop")
        signUpWithEmail(a.account, a.session, a.showLogin, "eve@example.com", "secret-1")
        val offered = a.account.betaStatus()!!
        assertTrue(offered.blocked && offered.canRequest && offered.state == BetaState.NONE)
        assertEquals(BetaState.REQUESTED, a.account.requestBeta(null, "desktop").state)
        assertFalse(a.account.betaStatus()!!.canRequest)
        assertEquals(BetaState.REQUESTED, a.account.betaStatus()!!.state)
    }

    @Test
    fun `sign up, sign in again, change the password, tokens, devices, plan and deleting the account`() = runBlocking<Unit> {
        val a = Install("laptop")
        signUpWithEmail(a.account, a.session, a.showLogin, "dee@example.com", "secret-1")
        assertEquals("dee@example.com", a.session.value?.email)
        assertFalse(a.showLogin.value)
        // After logout the test clears session and showLogin itself, which returns the window
        // state to signed-out before the next attempt.
        a.account.logout()
        a.session.value = null
        a.showLogin.value = true

        // A wrong password keeps the dialog open with its message; the right one signs in.
        assertEquals("account_error_wrong_password", a.signIn("dee@example.com", "wrong-1")?.key)
        assertTrue(a.showLogin.value)
        assertNull(a.session.value)
        // Surrounding spaces in the e-mail are accepted, and the session shows the trimmed
        // address.
        assertNull(a.signIn(" dee@example.com ", "secret-1"))
        assertEquals("dee@example.com", a.session.value?.email)

        val error = mutableStateOf<StringResource?>(null)
        val busy = mutableStateOf(true)
        // busy starts true, which shows the action clears it even on success.
        changePasswordSubmit(a.account::changePassword, mutableStateOf("secret-1"), mutableStateOf("secret-2"), error, busy)
        assertNull(error.value)
        assertFalse(busy.value)

        val created = mutableStateOf<CreatedToken?>(null)
        // The name is typed with spaces but listed as plain cli, so createTokenAction trims it
        // before creating the token.
        createTokenAction({ created.value = createAccessToken(a.account, it) }, mutableStateOf(" cli "), error, busy)
        assertNull(error.value)
        assertTrue(created.value!!.token.startsWith("wpat_"))
        assertEquals("${server.baseUrl}/mcp", created.value!!.mcpUrl)
        assertEquals("cli", loadSection { a.account.connections() }.items!!.single().name)

        // A second computer signs in with the new password; the first signs it out, which needs
        // the password, and its next sync meets the revoked alert and the notice.
        val b = Install("desktop")
        assertNull(b.signIn("dee@example.com", "secret-2"))
        // The devices list marks the calling install as current, so the single entry that is not
        // current is the second computer.
        val other = loadSection { a.account.devices() }.items!!.single { !it.current }
        val revoke: suspend (String) -> Unit = { revokeDevices(a.account, DeviceTarget.One(other), it) }
        // The old password is refused here, so revoking another device checks the current password
        // and not just the session.
        passwordConfirmAction(revoke, mutableStateOf("secret-1"), error, busy)
        assertEquals("account_error_wrong_password", error.value?.key)
        passwordConfirmAction(revoke, mutableStateOf("secret-2"), error, busy)
        assertNull(error.value)
        assertEquals(1, loadSection { a.account.devices() }.items!!.size)

        // A fresh in-memory database gives the second computer a sync that runs with its
        // now-revoked device.
        val db = createWhittleDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, schema = WhittleDatabase.Schema))
        // onDeviceRejected hands the server's refusal to the DeviceManager, and that is how the
        // REVOKED alert asserted below gets set.
        SyncEngine(
            http, server.baseUrl, "desktop", TaskRepository(db), ProjectRepository(db), NoteRepository(db, FileVaultFileStore { b.dir }),
            FolderRepository(db), LocalSyncMetaRepository(db), SyncEngineIdTokenProvider(b.account), SyncEngineDeviceTokenProvider(b.account),
            onDeviceRejected = { b.devices.onRejected(it) }, domains = SyncDomainsLoader(b.account),
        ).syncNow()
        assertEquals(DeviceAlert.REVOKED, b.devices.alert.value)
        val vaultClient = VaultClient(http, server.baseUrl, { b.account.idToken() }, { b.account.deviceToken() })
        // The final lambda throws, so any call to it fails this test.
        val vaultHub = VaultHub(vaultClient, VaultListRepository(db), SecretStoreVaultDeviceKeys(b.store), { false }, scope) { throw IllegalStateException("no vault") }
        val showRevoked = mutableStateOf(false)
        // Given the REVOKED alert, handleDeviceAlert must raise the revoked notice and clear the
        // second computer's session, as the next two asserts check.
        handleDeviceAlert(b.account, mutableStateOf(b.devices.alert.value), db, vaultHub, true, b.dir.path, b.session, showRevoked)
        assertTrue(showRevoked.value)
        assertNull(b.session.value)

        // Billing answers unpaid: the plan stays free and nothing can be bought.
        assertEquals(PlanTier.FREE, a.account.currentPlan()?.tier)
        assertEquals(false, a.account.billing()?.paddle)

        // Deleting asks for the password; keeping the data is the default.
        val dialogOpen = mutableStateOf(true)
        var keptData: Boolean? = null
        // With the final state left false, the callback receives true, meaning the data is kept.
        deleteAccountAction({ keptData = it }, a.account, mutableStateOf("secret-2"), error, busy, dialogOpen, mutableStateOf(false))
        assertNull(error.value)
        assertFalse(dialogOpen.value)
        assertEquals(true, keptData)
        // A fresh install can no longer sign in with the same credentials, so the deletion reached
        // the server.
        assertNotNull(Install("again").signIn("dee@example.com", "secret-2"))
    }
}
