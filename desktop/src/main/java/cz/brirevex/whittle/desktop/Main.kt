/*
 * Starts the desktop program. It reads its configuration and builds the database, notes folder,
 * account, sync and vault services, then restores the sign-in in the background and opens the tray
 * and the main window. A few Compose states created in main are written by the start-up coroutine
 * and the window's effects and read by the window: the session, the restoring flag, the terms
 * answer and the revoked-device flag. From them the window picks the unsupported-version screen, a
 * spinner, the consent screen or the main layout. Navigation records where the window is, and
 * SearchOverlay and NotesView read and write it, so tasks, projects and search can open notes in
 * the Notes view.
 */
package cz.brirevex.whittle.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import com.russhwolf.settings.PreferencesSettings
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.StartScreen
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.AppSettingsRepository
import cz.brirevex.whittle.core.storage.DataOwnerRepository
import cz.brirevex.whittle.core.storage.DatabaseDriverFactory
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.LocalSyncMetaRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.ReminderStateStore
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.VaultItemRepository
import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.storage.VaultReconciler
import cz.brirevex.whittle.core.storage.VaultWatcher
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.SyncEngine
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.DeviceManager
import cz.brirevex.whittle.core.sync.auth.AuthManager
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthClient
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.auth.SecretStore
import cz.brirevex.whittle.core.sync.client.ClientIdentity
import cz.brirevex.whittle.core.sync.client.ClientInfo
import cz.brirevex.whittle.core.sync.client.ClientUpdateState
import cz.brirevex.whittle.core.sync.client.installClientIdentity
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksConnectClient
import cz.brirevex.whittle.core.sync.merge.AccountAttach
import cz.brirevex.whittle.core.sync.vault.SecretStoreVaultDeviceKeys
import cz.brirevex.whittle.core.sync.vault.VaultClient
import cz.brirevex.whittle.core.sync.vault.VaultHub
import cz.brirevex.whittle.core.sync.vault.VaultSession
import cz.brirevex.whittle.desktop.auth.FileSecretStore
import cz.brirevex.whittle.desktop.auth.GoogleDesktopSignIn
import cz.brirevex.whittle.desktop.auth.KeychainStore
import cz.brirevex.whittle.desktop.auth.MacTouchId
import cz.brirevex.whittle.desktop.reminders.DesktopReminderScheduler
import cz.brirevex.whittle.desktop.reminders.TrayIconPainter
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.delete_note_message
import cz.brirevex.whittle.desktop.resources.delete_note_title
import cz.brirevex.whittle.desktop.resources.rail_notes
import cz.brirevex.whittle.desktop.resources.rail_projects
import cz.brirevex.whittle.desktop.resources.rail_tasks
import cz.brirevex.whittle.desktop.resources.rail_vault
import cz.brirevex.whittle.desktop.ui.DeviceRevokedNotice
import cz.brirevex.whittle.desktop.ui.LoginDialog
import cz.brirevex.whittle.desktop.ui.MindMapEditor
import cz.brirevex.whittle.desktop.ui.MoveToVaultDialog
import cz.brirevex.whittle.desktop.ui.NavLocation
import cz.brirevex.whittle.desktop.ui.NewMindMapDialog
import cz.brirevex.whittle.desktop.ui.NewNoteDialog
import cz.brirevex.whittle.desktop.ui.NoteEditorMode
import cz.brirevex.whittle.desktop.ui.NotesPane
import cz.brirevex.whittle.desktop.ui.ProjectsPane
import cz.brirevex.whittle.desktop.ui.RailView
import cz.brirevex.whittle.desktop.ui.SettingsScreen
import cz.brirevex.whittle.desktop.ui.TaskEditorDialog
import cz.brirevex.whittle.desktop.ui.TaskListPane
import cz.brirevex.whittle.desktop.ui.VaultScreen
import cz.brirevex.whittle.desktop.ui.changeNotesFolder
import cz.brirevex.whittle.desktop.ui.createFolder
import cz.brirevex.whittle.desktop.ui.createMindMap
import cz.brirevex.whittle.desktop.ui.deleteNote
import cz.brirevex.whittle.desktop.ui.deleteSelectedPaths
import cz.brirevex.whittle.desktop.ui.moveNotesAndFolders
import cz.brirevex.whittle.desktop.ui.openSearchHit
import cz.brirevex.whittle.desktop.ui.replaceNote
import cz.brirevex.whittle.desktop.ui.saveNote
import cz.brirevex.whittle.desktop.ui.saveTask
import cz.brirevex.whittle.desktop.ui.upsertNewNote
import cz.brirevex.whittle.desktop.update.UpdateNotice
import cz.brirevex.whittle.desktop.update.openInBrowser
import cz.brirevex.whittle.ui.AccountAttachHost
import cz.brirevex.whittle.ui.BetaBanner
import cz.brirevex.whittle.ui.ConsentScreen
import cz.brirevex.whittle.ui.LogoutDialog
import cz.brirevex.whittle.ui.NewNoteRequest
import cz.brirevex.whittle.ui.PlanReminder
import cz.brirevex.whittle.ui.SyncStatusIcon
import cz.brirevex.whittle.ui.UnsupportedVersionScreen
import cz.brirevex.whittle.ui.buildNoteTree
import cz.brirevex.whittle.ui.collectFolderPaths
import cz.brirevex.whittle.ui.mobile.ProfileMenuButton
import cz.brirevex.whittle.ui.mobile.TaskFormState
import cz.brirevex.whittle.ui.movedNote
import cz.brirevex.whittle.ui.planNewNote
import cz.brirevex.whittle.ui.search.SearchPanel
import cz.brirevex.whittle.ui.search.rememberVaultSearchState
import cz.brirevex.whittle.ui.theme.WhittleTheme
import cz.brirevex.whittle.ui.vault.VaultJump
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.util.UUID
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Who this client is to the server (`X-Whittle-Client`, policy.json). */
private const val PLATFORM = "desktop"
/**
 * The version and channel go into the client identity sent to the server, and the version is also
 * shown on the settings screen.
 */
private const val APP_VERSION = "1.0.0"
private const val CHANNEL = "stable"

/** A setting: the system property, else the environment variable, else [default]. */
private fun setting(property: String, env: String, default: String): String =
    System.getProperty(property)?.takeIf { it.isNotBlank() }
        ?: System.getenv(env)?.takeIf { it.isNotBlank() }
        ?: default

/** The rail view a start-screen setting opens on; mind maps are notes. */
private fun startRail(screen: StartScreen): RailView = when (screen) {
    StartScreen.TASKS -> RailView.TASKS
    // MINDMAPS has no rail view of its own, so it opens the Notes view.
    StartScreen.NOTES, StartScreen.MINDMAPS -> RailView.NOTES
    StartScreen.PROJECTS -> RailView.PROJECTS
}

/**
 * Every object below is built once, outside Compose, in the order its constructors need. The
 * window's lambdas capture these instances, so recomposition reuses them and never rebuilds them.
 */
fun main() {
    // An unknown os.name becomes empty, which makes both checks false: the program then acts as
    // neither macOS nor Windows.
    val osName = System.getProperty("os.name").orEmpty()
    val isMac = osName.startsWith("Mac")
    val isWindows = osName.startsWith("Windows")
    // Each endpoint can be set by a system property or an environment variable, and the defaults
    // point at a server on the local machine. The auth and Google defaults are paths under
    // serverUrl, so setting only the server URL moves them too; for example, a server URL S gives
    // the auth URL S/identity/v1.
    val serverUrl = setting("whittle.server.url", "WHITTLE_SERVER_URL", "http://127.0.0.1:8787")
    // The API key and the Google client id have no default. The Google sign-in below is set up
    // only when a client id is given.
    val authApiKey = setting("whittle.auth.apikey", "WHITTLE_AUTH_APIKEY", "")
    val authUrl = setting("whittle.auth.url", "WHITTLE_AUTH_URL", "$serverUrl/identity/v1")
    val authTokenUrl = setting("whittle.auth.token.url", "WHITTLE_AUTH_TOKEN_URL", "$serverUrl/securetoken/v1")
    val googleClientId = setting("whittle.google.client.id", "WHITTLE_GOOGLE_CLIENT_ID", "")
    val googleClientSecret = setting("whittle.google.client.secret", "WHITTLE_GOOGLE_CLIENT_SECRET", "")
    val googleAuthUrl = setting("whittle.google.auth.url", "WHITTLE_GOOGLE_AUTH_URL", "$serverUrl/google/o/oauth2/v2/auth")
    val googleTokenUrl = setting("whittle.google.token.url", "WHITTLE_GOOGLE_TOKEN_URL", "$serverUrl/google/token")

    // Settings, the install id and the database.
    val settings = PreferencesSettings(Preferences.userRoot().node("cz/whittle/desktop"))
    // App settings, reminder state and the install id share this one preferences node under the OS
    // user's root.
    val appSettings = AppSettingsRepository(settings)
    val reminderState = ReminderStateStore(settings)
    // The install id is created on the first run and stored, so later runs of the same OS user
    // read back the same id for sync, devices and vault sessions.
    val installId = settings.getStringOrNull("install_id")
        ?: UUID.randomUUID().toString().also { settings.putString("install_id", it) }
    val driverFactory = DatabaseDriverFactory()
    val database = createWhittleDatabase(driverFactory.createDriver())
    // The program's data folder, the one the driver factory keeps the database in.
    val dataDir = File(System.getProperty("user.home"), ".whittle")

    // The notes folder: the chosen one, else the program's own.
    val defaultVaultDir = File(dataDir, "notes").apply { mkdirs() }.path
    // Both values are fixed at start and feed the wipe and the account attach below. The
    // device-alert handler in the window reads the setting again instead.
    val usesDefaultVault = appSettings.getVaultPathOrNull() == null
    val vaultPath = appSettings.getVaultPathOrNull() ?: defaultVaultDir
    // Unlike vaultPath, this lambda reads the setting on each call, so the file store and the
    // watcher follow a folder change made while the program runs.
    val vaultRoot = { File(appSettings.getVaultPathOrNull() ?: defaultVaultDir) }
    val vaultFileStore = VaultFileStore(vaultRoot)
    val taskRepo = TaskRepository(database)
    val projectRepo = ProjectRepository(database)
    val noteRepo = NoteRepository(database, vaultFileStore)
    val folderRepo = FolderRepository(database)
    val syncMetaRepo = LocalSyncMetaRepository(database)
    val dataOwnerRepo = DataOwnerRepository(database)
    val vaultListRepo = VaultListRepository(database)
    // One reconciler serves the seeding at start, the watcher, the settings screen, the Notes
    // view's refresh and the wipe.
    val vaultReconciler = VaultReconciler(vaultFileStore, noteRepo)
    // The watcher hands each path it reports to reconcileVaultPath. It is started only after
    // seeding, in the start-up coroutine below.
    val vaultWatcher = VaultWatcher(vaultRoot) { reconcileVaultPath(vaultReconciler, it) }

    // The server connection and the account.
    val identity = ClientIdentity(ClientInfo(PLATFORM, APP_VERSION, CHANNEL), serverUrl, ClientUpdateState())
    // Unknown JSON keys are ignored, so extra fields in a server response don't fail parsing.
    // installClientIdentity then attaches the identity to this client, which every service below
    // shares.
    val http = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }.installClientIdentity(identity)
    // Secrets go to KeychainStore on macOS and to a properties file in the data folder elsewhere.
    val secretStore: SecretStore = if (isMac) KeychainStore else FileSecretStore(File(dataDir, "secrets.properties"))
    val firebase = FirebaseAuthClient(http, authApiKey, authUrl, authTokenUrl)
    val authManager = AuthManager(firebase, secretStore)
    val deviceManager = DeviceManager(secretStore, { installId }, ComputerNameProvider, PLATFORM)
    val accountClient = AccountClient(http, serverUrl, IdTokenProvider(authManager), DeviceTokenProvider(deviceManager))
    val accountSession = AccountSession(authManager, deviceManager, accountClient, secretStore)
    // Without a client id, main never sets the session's Google token provider.
    if (googleClientId.isNotEmpty()) {
        // An empty client secret is passed as null.
        val google = GoogleDesktopSignIn(
            http, googleClientId, googleClientSecret.ifEmpty { null }, googleAuthUrl, googleTokenUrl,
        )
        // The provider calls fetchIdToken each time the session asks, so every Google sign-in runs
        // through GoogleDesktopSignIn.
        accountSession.googleIdTokenProvider = { fetchIdToken(google) }
    }
    // The lambdas tie the engine back to the account. isSyncOwner decides readiness from the
    // session and the data owner. A rejection goes to the device manager's onRejected, and a
    // refused plan calls planChanged on the session.
    val syncEngine = SyncEngine(
        http, serverUrl, installId, taskRepo, projectRepo, noteRepo, folderRepo, syncMetaRepo,
        SyncEngineIdTokenProvider(accountSession),
        SyncEngineDeviceTokenProvider(accountSession),
        onDeviceRejected = { deviceManager.onRejected(it) },
        isReady = { isSyncOwner(accountSession, dataOwnerRepo) },
        domains = SyncDomainsLoader(accountSession),
        onPlanRefused = { accountSession.planChanged() },
    )

    // Vaults.
    val deviceKeys = SecretStoreVaultDeviceKeys(secretStore, presence = if (isMac) MacTouchId() else null)
    val vaultClient = VaultClient(http, serverUrl, { vaultIdToken(accountSession) }, { vaultDeviceToken(accountSession) })
    // The SupervisorJob keeps one failing child, such as the sync loop or the reminder scheduler,
    // from cancelling its siblings or the scope. Nothing in main cancels this scope.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // This single sign-in check is shared by the hub and every vault session it creates.
    val vaultSignedIn: suspend () -> Boolean = { isVaultSignedIn(accountSession, dataOwnerRepo) }
    // The lambda builds the VaultSession for a vault id. Each session gets its own item repository
    // over the shared database, plus the shared client, keys, install id and scope. Identity
    // checks go to confirmVaultIdentity, and whether the account uses a password is read from the
    // session at call time.
    val vaultHub = VaultHub(vaultClient, vaultListRepo, deviceKeys, vaultSignedIn, appScope) { id ->
        VaultSession(
            id, vaultClient.forVault(id), VaultItemRepository(database, id), deviceKeys, installId, vaultSignedIn, appScope,
            confirmIdentity = { confirmVaultIdentity(accountSession, it) },
            accountUsesPassword = { accountSession.usesPassword },
        )
    }
    // The wipe is built from the folder choice at start. The same instance runs for the account
    // attach, for sign-out with data deletion and after an account deletion that doesn't keep
    // data.
    val wipeAndReconcile = AccountAttachWipeAndReconcile(vaultReconciler, database, vaultHub, usesDefaultVault, vaultPath)
    val accountAttach = AccountAttach(
        taskRepo, projectRepo, noteRepo, folderRepo, syncMetaRepo, dataOwnerRepo, syncEngine,
        wipeAndReconcile, SyncDomainsLoader(accountSession),
    )
    // For the account screen's Google Tasks section.
    val googleTasks = GoogleTasksConnectClient(
        http, serverUrl, GoogleTasksIdTokenProvider(accountSession), GoogleTasksDeviceTokenProvider(accountSession),
    )
    // The tray state exists before the window so the reminder notifier can post through it. The
    // Tray composable shows it only where trays are supported.
    val trayState = TrayState()
    val reminderScheduler = DesktopReminderScheduler(taskRepo, reminderState, ReminderNotifier(trayState))

    // State shared by the start and the window.
    val session = mutableStateOf<FirebaseSession?>(null)
    val isRestoringSession = mutableStateOf(true)
    val termsAccepted = mutableStateOf<Boolean?>(null)
    val showDeviceRevoked = mutableStateOf(false)
    // Sample data only for a new database with no saved sign-in: an account's own data comes by sync.
    val isLocal = secretStore.read("firebase-refresh-token") == null

    // Start-up runs off the UI thread in order: seed the database and read the notes folder, start
    // the watcher, restore the session, then launch sync and reminders as children of this
    // coroutine.
    appScope.launch {
        // A failed seed is only logged, so the program still starts. The watcher starts only after
        // it, so the first read of the folder is done before any file events are handled.
        runCatching { seedDatabase(driverFactory, isLocal, vaultReconciler, projectRepo, taskRepo) }
            .onFailure { System.err.println("Reading the notes folder failed: $it") }
        vaultWatcher.start(appScope)
        try {
            restoreSession(accountSession, accountAttach, session, isRestoringSession)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling this coroutine still stops it; only
            // ordinary exceptions are swallowed.
            throw e
        } catch (e: Exception) {
            // Offline or the server failed: start signed out rather than wait forever.
            System.err.println("Restoring the session failed: $e")
        } finally {
            // finally clears the flag after success, failure and cancellation alike, so the window
            // leaves the spinner in every outcome.
            isRestoringSession.value = false
        }
        // Sync starts only after the restore has ended, so its first round sees the restored
        // sign-in, if there is one.
        launch { runSyncLoop(syncEngine, vaultHub) }
        // A notification with no tray to show it would still count as delivered; without a tray
        // the reminders wait until one is there.
        if (isTraySupported) launch { runReminderScheduler(reminderScheduler) }
    }

    // application runs the Compose loop. Because the window reads the mutable states created
    // above, writes to them from the start-up coroutine recompose it.
    application {
        // The alert is collected as state so that each new value restarts the effect keyed on it
        // below.
        val alert = deviceManager.alert.collectAsState()
        // Keyed on the session, so the terms are checked again after every sign-in, sign-out or
        // restore; a failed check is only logged.
        LaunchedEffect(session.value) {
            runCatching { refreshTerms(accountSession, termsAccepted, session) }
                .onFailure { System.err.println("Checking the terms failed: $it") }
        }
        // The effect runs once at first composition and again whenever the alert value changes.
        LaunchedEffect(alert.value) {
            runCatching {
                // The notes folder may have changed since the start: the wipe takes the current one.
                val chosen = appSettings.getVaultPathOrNull()
                // chosen == null tells the handler that the default folder is in use, which is the
                // same test usesDefaultVault made at start.
                handleDeviceAlert(accountSession, alert, database, vaultHub, chosen == null, chosen ?: defaultVaultDir, session, showDeviceRevoked)
            }.onFailure { System.err.println("Handling the device alert failed: $it") }
        }
        // Without tray support there is no tray icon, and the start-up code skips the reminder
        // scheduler too.
        if (isTraySupported) {
            Tray(icon = TrayIconPainter, state = trayState, tooltip = "Whittle", menu = {
                Item("Quit", onClick = exitApplicationAction(this@application))
            })
        }
        // Created at application level because both the window's key handler and the Navigation
        // built inside the window use this state.
        val showSearch = remember { mutableStateOf(false) }
        // The preview handler sees keys before the focused field. Cmd+F on macOS or Ctrl+F
        // elsewhere opens search, and returning true consumes the key so a text field doesn't also
        // get the F.
        Window(
            onCloseRequest = exitApplicationAction(this),
            title = "Whittle",
            icon = TrayIconPainter,
            state = rememberWindowState(width = 1200.dp, height = 800.dp),
            onPreviewKeyEvent = { event ->
                val open = event.type == KeyEventType.KeyDown && event.key == Key.F &&
                    (if (isMac) event.isMetaPressed else event.isCtrlPressed)
                if (open) showSearch.value = true
                open
            },
        ) {
            // Keyed on Unit, so the magnify handling is installed once for the window's life.
            LaunchedEffect(Unit) { installTrackpadMagnify(this@Window) }
            // Collection starts from the stored theme mode, so the first frame is already drawn in
            // it, and then follows later changes.
            val themeMode by appSettings.observeThemeMode().collectAsState(appSettings.themeMode)
            WhittleTheme(themeMode) { Surface(Modifier.fillMaxSize()) {
                val scope = rememberCoroutineScope()
                val unsupported by identity.updateState.unsupported.collectAsState()
                // Copied into a local val so the when below can smart-cast it to non-null; the
                // delegated property can't be smart-cast.
                val verdict = unsupported
                val signedIn = session.value
                // Outside the branches: the consent screen replaces the window between sign-in and attach.
                val attachPending = remember { mutableStateOf(false) }
                // A sign-in restored before its data were attached (the program quit at the terms or the merge) attaches now.
                LaunchedEffect(signedIn?.uid) { if (signedIn != null && !accountAttach.isAttached(signedIn.uid)) attachPending.value = true }
                when {
                    // The branch order is the priority. An unsupported version blocks everything,
                    // even the restore spinner, but still offers export, and onUpdate is null when
                    // the verdict has no URL. The consent screen shows only for a signed-in user
                    // whose terms are refused. Any other case, including signed out or terms still
                    // unknown, gets the main layout.
                    verdict != null -> UnsupportedVersionScreen(
                        verdict,
                        onUpdate = verdict.url?.let { url -> { openInBrowser(url) } },
                        onExport = exportDataAction(scope, taskRepo, projectRepo, noteRepo, folderRepo),
                    )
                    isRestoringSession.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // Signing out clears session, which restarts the terms effect and lets the
                    // when fall through to the main layout.
                    signedIn != null && termsAccepted.value == false -> ConsentScreen(
                        onAccept = { acceptTerms(accountSession, termsAccepted) },
                        onSignOut = { scope.launch { accountSession.logout(); session.value = null } },
                    )
                    else -> {
                        // remember keeps one Navigation while this branch stays composed. The
                        // start-screen setting is read only when the branch is first entered, such
                        // as after the consent screen or the spinner.
                        val nav = remember { Navigation(startRail(appSettings.startScreen), showSearch) }
                        val selectedRail = nav.selectedRail
                        // The observing flows are remembered so recomposition doesn't subscribe
                        // again. tasks and notes stay State objects because lambdas in
                        // SearchOverlay and NotesView read the current list at call time.
                        val tasks = remember { taskRepo.observeAll() }.collectAsState(emptyList())
                        val notes = remember { noteRepo.observeAll() }.collectAsState(emptyList())
                        val folders by remember { folderRepo.observeAll() }.collectAsState(emptyList())
                        val projects by remember { projectRepo.observeAll() }.collectAsState(emptyList())
                        val showLogout = remember { mutableStateOf(false) }
                        val showLogin = remember { mutableStateOf(false) }
                        val showSettings = remember { mutableStateOf(false) }
                        val syncStatus by syncEngine.status.collectAsState()
                        val signIn: () -> Unit = { showLogin.value = true }
                        val readingMode by appSettings.observeNotesReadingMode().collectAsState(appSettings.notesReadingMode)
                        // The stored setting is a Boolean: true means READING, and the callback
                        // below writes it back the same way.
                        val editorMode = if (readingMode) NoteEditorMode.READING else NoteEditorMode.EDITING
                        val onEditorModeChange = { mode: NoteEditorMode -> appSettings.notesReadingMode = mode == NoteEditorMode.READING }
                        // Tasks and projects open notes, and ask for new notes and maps, in the Notes view.
                        val openNote = { path: String -> selectedRail.value = RailView.NOTES; nav.selectedNotePath.value = path }
                        // Like openNote, these switch to Notes and leave a request. NotesView
                        // turns the request into its new-note or new-map dialog.
                        val newNote = { request: NewNoteRequest -> selectedRail.value = RailView.NOTES; nav.newNoteRequest.value = request }
                        val newMap = { request: NewNoteRequest -> selectedRail.value = RailView.NOTES; nav.newMapRequest.value = request }
                        Row(Modifier.fillMaxSize()) {
                            NavigationRail(header = {
                                IconButton(onClick = { showSearch.value = true }) {
                                    Icon(Icons.Outlined.Search, contentDescription = null)
                                }
                            }) {
                                // Picking a view also closes settings, because settings take the
                                // place of the view rather than sitting beside it.
                                RailView.entries.forEach { view ->
                                    NavigationRailItem(
                                        selected = selectedRail.value == view,
                                        onClick = { selectedRail.value = view; showSettings.value = false },
                                        icon = { Icon(railIcon(view), contentDescription = null) },
                                        label = { Text(stringResource(railLabel(view))) },
                                    )
                                }
                                // The weighted spacer pushes the sync icon and the profile button
                                // to the bottom of the rail.
                                Spacer(Modifier.weight(1f))
                                // A click starts an immediate sync in the window's scope, beside
                                // the loop running in appScope.
                                SyncStatusIcon(
                                    syncStatus,
                                    Modifier.clickable { scope.launch { runSyncNow(syncEngine) } }.padding(8.dp),
                                )
                                ProfileMenuButton(
                                    userEmail = signedIn?.email,
                                    onOpenSettings = { showSettings.value = true },
                                    onLogin = signIn,
                                    onLogout = { showLogout.value = true },
                                )
                            }
                            Column(Modifier.weight(1f)) {
                                // The banner gets the session only while someone is signed in, and
                                // null otherwise.
                                BetaBanner(accountSession.takeIf { signedIn != null }, PLATFORM, onSignIn = signIn)
                                Row(Modifier.weight(1f).fillMaxWidth()) {
                                    // Settings cover the selected view without changing
                                    // selectedRail, so closing them returns to the same view. An
                                    // account deletion tells the vault hub and wipes local data
                                    // unless keepData is set.
                                    if (showSettings.value) SettingsScreen(
                                        accountSession = accountSession, session = session, appSettings = appSettings,
                                        vaultReconciler = vaultReconciler, defaultNotesFolder = defaultVaultDir, googleTasks = googleTasks,
                                        appVersion = APP_VERSION, onLogin = signIn,
                                        onExport = exportDataAction(scope, taskRepo, projectRepo, noteRepo, folderRepo),
                                        onNotesFolderChanged = { vaultWatcher.stop(); vaultWatcher.start(appScope) },
                                        onAccountDeleted = { keepData ->
                                            scope.launch { vaultHub.onSignedOut(); if (!keepData) wipeAndReconcile() }
                                        },
                                        onClose = { showSettings.value = false },
                                    ) else when (selectedRail.value) {
                                        // After a folder change the watcher is stopped and started
                                        // again, so it watches whatever folder vaultRoot now
                                        // returns.
                                        RailView.NOTES -> NotesView(
                                            scope, notes, folders, projects, nav, noteRepo, folderRepo, taskRepo, appSettings,
                                            vaultHub, vaultReconciler, defaultVaultDir, editorMode, onEditorModeChange,
                                            onNotesFolderChanged = { vaultWatcher.stop(); vaultWatcher.start(appScope) },
                                        )
                                        // Tasks and projects share nav.editingTask, so an open
                                        // task editor carries over when the user switches between
                                        // these two views.
                                        RailView.TASKS -> TaskListPane(
                                            scope, taskRepo, projectRepo, appSettings, nav.editingTask.value, { nav.editingTask.value = it },
                                            openNote, onNewNote = { newNote(NewNoteRequest()) }, onNewMindMap = { newMap(NewNoteRequest()) },
                                        )
                                        RailView.PROJECTS -> ProjectsPane(
                                            scope, taskRepo, projectRepo, noteRepo, appSettings, nav.selectedProjectId.value,
                                            { nav.selectedProjectId.value = it }, nav.editingTask.value, { nav.editingTask.value = it },
                                            openNote, newNote, newMap,
                                        )
                                        // The Vault view gets the current notes list rather than
                                        // its State, and creates plain notes with the same
                                        // upsertNewNote that NotesView uses.
                                        RailView.VAULT -> VaultScreen(
                                            vaultHub, nav.vaultJump, notes.value, folders,
                                            onCreateNote = { plan -> upsertNewNote(plan, noteRepo, folderRepo) },
                                            editorMode = editorMode, onEditorModeChange = onEditorModeChange,
                                        )
                                    }
                                }
                            }
                        }
                        // The attach waits for accepted terms. While the answer is null or false
                        // the pending flag stays set, and the host appears once terms become true.
                        // Success starts a sync; cancelling signs out, because unattached data
                        // don't sync.
                        if (signedIn != null && attachPending.value && termsAccepted.value == true) {
                            AccountAttachHost(
                                uid = signedIn.uid,
                                email = signedIn.email,
                                binding = accountAttach,
                                notesStayInOwnFolder = !usesDefaultVault,
                                onAttached = {
                                    attachPending.value = false
                                    scope.launch { runSyncNow(syncEngine) }
                                },
                                onCancel = {
                                    // Not attached means nothing syncs; the sign-in is undone.
                                    attachPending.value = false
                                    scope.launch { accountSession.logout(); session.value = null }
                                },
                            )
                        }
                        // Both choices sign out and clear the session. Keeping data also tells the
                        // vault hub, and deleting data runs the wipe afterwards.
                        if (showLogout.value) {
                            LogoutDialog(
                                onKeepData = {
                                    showLogout.value = false
                                    scope.launch { accountSession.logout(); vaultHub.onSignedOut(); session.value = null }
                                },
                                onDeleteData = {
                                    showLogout.value = false
                                    scope.launch {
                                        accountSession.logout()
                                        // The session is cleared before the wipe, so the window
                                        // leaves the signed-in state even if the wipe fails; that
                                        // failure is only logged.
                                        session.value = null
                                        runCatching { wipeAndReconcile() }.onFailure { System.err.println("Deleting local data failed: $it") }
                                    }
                                },
                                onDismiss = { showLogout.value = false },
                            )
                        }
                        // The plan reminder shows only to a signed-in user who has accepted the
                        // terms.
                        if (signedIn != null && termsAccepted.value == true) PlanReminder(accountSession, null)
                        // A task opened from search while the Notes or Vault view or the settings show is edited over it.
                        if (showSettings.value || selectedRail.value == RailView.NOTES || selectedRail.value == RailView.VAULT) {
                            // Saving clears editingTask at once, without waiting for saveTask to
                            // finish in the background; dismissing clears it too.
                            nav.editingTask.value?.let { task ->
                                TaskEditorDialog(TaskFormState.Edit(task), projects, onDismiss = { nav.editingTask.value = null }, onSave = { saved ->
                                    scope.launch { saveTask(taskRepo, saved) }
                                    nav.editingTask.value = null
                                })
                            }
                        }
                        // A completed sign-in sets attachPending, so the account attach runs once
                        // the terms are accepted.
                        if (showLogin.value) LoginDialog(accountSession, session, showLogin, onSignedIn = { attachPending.value = true })
                        if (showDeviceRevoked.value) DeviceRevokedNotice(showDeviceRevoked, onSignIn = signIn)
                        // After a hit is opened, settings close unless the hit set a task to edit;
                        // in that case the dialog above shows over settings.
                        if (showSearch.value) SearchOverlay(nav, tasks, notes.value, projects, vaultHub) { if (nav.editingTask.value == null) showSettings.value = false }
                    }
                }
                // Outside the when, so the update notice is composed on every screen, the
                // unsupported-version screen included.
                UpdateNotice(http, identity, isWindows)
            } }
        }
    }
}

/**
 * Both mappings are exhaustive whens over RailView, so a new view doesn't compile until it has an
 * icon and a label.
 */
private fun railIcon(view: RailView) = when (view) {
    RailView.TASKS -> Icons.Outlined.CheckCircle
    RailView.NOTES -> Icons.Outlined.Description
    RailView.PROJECTS -> Icons.Outlined.Folder
    RailView.VAULT -> Icons.Outlined.Lock
}

private fun railLabel(view: RailView): StringResource = when (view) {
    RailView.TASKS -> Res.string.rail_tasks
    RailView.NOTES -> Res.string.rail_notes
    RailView.PROJECTS -> Res.string.rail_projects
    RailView.VAULT -> Res.string.rail_vault
}

/** The search panel over the window, opened with Ctrl/Cmd+F or the rail's search button. */
@Composable
internal fun SearchOverlay(
    nav: Navigation,
    tasks: State<List<Task>>,
    notes: List<Note>,
    projects: List<Project>,
    vaultHub: VaultHub,
    onOpened: () -> Unit,
) {
    // The query lives only while the overlay is composed, so every opening of search starts with
    // an empty field.
    val query = remember { mutableStateOf("") }
    // Vault search sources and the list of locked vaults come from the hub and are passed to the
    // panel separately.
    val vaults = rememberVaultSearchState(vaultHub)
    Box(
        // A pointer tap outside the panel alone closes it (the panel takes its own taps): clickable would also take
        // the Space typed in the search field.
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)).pointerInput(Unit) { detectTapGestures { nav.showSearch.value = false } },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The empty tap detector consumes taps on the panel, so they never reach the backdrop's
        // detector that closes search.
        Surface(Modifier.padding(top = 64.dp).widthIn(max = 640.dp).pointerInput(Unit) { detectTapGestures {} }, shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            // openSearchHit gets every navigation state and the task list State, so it can switch
            // view and select whatever the hit points to; onOpened then lets the caller close
            // settings.
            SearchPanel(
                query = query.value,
                onQueryChange = { query.value = it },
                tasks = tasks.value,
                notes = notes,
                projects = projects,
                vaults = vaults.sources,
                lockedVaults = vaults.locked,
                onOpen = { hit ->
                    openSearchHit(
                        nav.backStack, nav.showSearch, tasks, nav.editingTask, nav.selectedRail, nav.selectedNotePath,
                        nav.selectedMapPath, nav.selectedProjectId, nav.vaultJump, hit,
                    )
                    onOpened()
                },
                onDismiss = { nav.showSearch.value = false },
            )
        }
    }
}

/** Where the window is: the rail view, the open note, map, project, task and vault note. */
internal class Navigation(startRail: RailView, val showSearch: MutableState<Boolean>) {
    /**
     * The back stack is passed to openSearchHit together with the other fields.
     */
    val backStack = mutableStateListOf<NavLocation>()
    val selectedRail = mutableStateOf(startRail)
    val selectedNotePath = mutableStateOf<String?>(null)
    val selectedMapPath = mutableStateOf<String?>(null)
    val selectedProjectId = mutableStateOf("")
    /**
     * A non-null task means a task editor is open: TaskListPane, ProjectsPane and the dialog in
     * main all show and clear it.
     */
    val editingTask = mutableStateOf<Task?>(null)
    /**
     * A vault note to jump to, set from search and passed to VaultScreen.
     */
    val vaultJump = mutableStateOf<VaultJump?>(null)
    /**
     * A pending request from the tasks, projects or notes pane. NotesView shows its dialog while
     * the value is non-null and clears it on dismiss or create.
     */
    val newNoteRequest = mutableStateOf<NewNoteRequest?>(null)
    val newMapRequest = mutableStateOf<NewNoteRequest?>(null)
}

/** The Notes view: the notes pane over the database notes, with its new-note and delete dialogs. */
@Composable
private fun RowScope.NotesView(
    scope: CoroutineScope,
    notes: State<List<Note>>,
    folders: List<Folder>,
    projects: List<Project>,
    nav: Navigation,
    noteRepo: NoteRepository,
    folderRepo: FolderRepository,
    taskRepo: TaskRepository,
    appSettings: AppSettingsRepository,
    vaultHub: VaultHub,
    vaultReconciler: VaultReconciler,
    defaultVaultDir: String,
    editorMode: NoteEditorMode,
    onEditorModeChange: (NoteEditorMode) -> Unit,
    onNotesFolderChanged: () -> Unit,
) {
    val selectedNotePath = nav.selectedNotePath
    val newNoteRequest = nav.newNoteRequest
    val newMapRequest = nav.newMapRequest
    // The path waiting for delete confirmation; null means no dialog.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // The path of the note being moved into a vault; null hides the dialog.
    val toVault = remember { mutableStateOf<String?>(null) }
    // Starts from the stored path and follows later changes; null means the default folder.
    val notesFolder by appSettings.observeVaultPath().collectAsState(appSettings.getVaultPathOrNull())
    // changeNotesFolder finishes before onNotesFolderChanged restarts the watcher, so the watcher
    // sees the new folder. The trailing Unit makes the lambda return Unit instead of the launched
    // Job.
    val changeFolder = { path: String? ->
        scope.launch { changeNotesFolder(appSettings, vaultReconciler, path, defaultVaultDir); onNotesFolderChanged() }
        Unit
    }
    // The chooser opens at the current folder, or the default one, and accepts folders only. It
    // blocks until closed, and cancelling changes nothing.
    val chooseFolder = {
        val chooser = JFileChooser(notesFolder ?: defaultVaultDir).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) changeFolder(chooser.selectedFile.path)
    }
    // A map opened from search is a note of the Notes view.
    LaunchedEffect(nav.selectedMapPath.value) {
        // The search-set map path is moved into the note selection and then cleared, so opening
        // the same map again changes the value and restarts this effect.
        nav.selectedMapPath.value?.let { selectedNotePath.value = it; nav.selectedMapPath.value = null }
    }
    NotesPane(
        notes = notes.value,
        folders = folders,
        projects = projects,
        selectedPath = selectedNotePath.value,
        onSelectPath = { selectedNotePath.value = it },
        onSave = { scope.launch { saveNote(noteRepo, it) } },
        onDeleteRequest = { pendingDelete.value = it },
        onCreateNote = { newNoteRequest.value = NewNoteRequest(it ?: "") },
        onCreateFolder = { parentPath, name ->
            scope.launch { createFolder(folderRepo, if (parentPath.isEmpty()) name.orEmpty() else "$parentPath/${name.orEmpty()}") }
        },
        onMoveNote = { oldPath, targetFolder ->
            val moved = notes.value.firstOrNull { it.path == oldPath }?.let { note ->
                movedNote(note, targetFolder.orEmpty(), notes.value.mapTo(HashSet()) { it.path }, Clock.System.now())
            }
            if (moved != null) {
                // movedNote picks the new path against every existing path. The selection follows
                // it at once, before replaceNote has finished in the background.
                scope.launch { replaceNote(noteRepo, moved, oldPath) }
                if (selectedNotePath.value == oldPath) selectedNotePath.value = moved.path
            }
        },
        onRenameNote = { oldPath, renamed ->
            scope.launch { replaceNote(noteRepo, renamed, oldPath) }
            if (selectedNotePath.value == oldPath) selectedNotePath.value = renamed.path
        },
        onDeleteFolder = { notePaths, folderPaths ->
            scope.launch { deleteSelectedPaths(notePaths, folderPaths, noteRepo, folderRepo) }
            if (selectedNotePath.value in notePaths) selectedNotePath.value = null
        },
        onMoveFolderContents = { notePaths, folderPaths, targetFolder ->
            scope.launch {
                // Unlike the single-note move, everything here runs inside the coroutine, and any
                // selection change is left to moveNotesAndFolders, which receives the selection
                // state.
                moveNotesAndFolders(
                    targetFolder, notePaths, folderPaths, notes, noteRepo, selectedNotePath.value, selectedNotePath, folderRepo,
                )
            }
        },
        findBacklinks = noteRepo::findBacklinks,
        onNavigateToPath = { selectedNotePath.value = it },
        editorMode = editorMode,
        onEditorModeChange = onEditorModeChange,
        onMoveToVault = { toVault.value = it },
        mapEditor = { note -> MindMapEditor(note, notes.value, noteRepo, taskRepo, appSettings, scope) },
        onCreateMap = { newMapRequest.value = NewNoteRequest(it ?: "") },
        notesFolder = notesFolder ?: defaultVaultDir,
        onNewNotesFolder = chooseFolder,
        onOpenNotesFolder = chooseFolder,
        onRefreshNotesFolder = { scope.launch { vaultReconciler.reconcileFull() } },
        onClearNotesFolder = { changeFolder(null) },
    )
    // The dialog shows only while the note still exists in the current list; otherwise nothing is
    // drawn and the request stays set.
    toVault.value?.let { path ->
        notes.value.firstOrNull { it.path == path }?.let { note ->
            MoveToVaultDialog(note, vaultHub, deletePlain = { deleteNote(noteRepo, it.path) }, onDismiss = { toVault.value = null })
        }
    }
    newMapRequest.value?.let { request ->
        NewMindMapDialog(onDismiss = { newMapRequest.value = null }, onCreate = { title ->
            newMapRequest.value = null
            scope.launch {
                // The new map is selected only after createMindMap returns its note, unlike a new
                // note, whose path is planned up front.
                val map = createMindMap(title, request.folder, request.projectId, notes.value, folders, noteRepo, folderRepo)
                selectedNotePath.value = map.path
            }
        })
    }
    // The note's path is planned synchronously, so the new note is selected before upsertNewNote
    // has written it. The dialog's folder options are the folder paths in the tree built from the
    // notes and folders.
    newNoteRequest.value?.let { request ->
        NewNoteDialog(
            request = request,
            folderOptions = collectFolderPaths(buildNoteTree(notes.value, folders)),
            projects = projects,
            onDismiss = { newNoteRequest.value = null },
            onCreate = { title, folder, projectId ->
                val plan = planNewNote(title, folder, projectId, notes.value, folders, Clock.System.now())
                scope.launch { upsertNewNote(plan, noteRepo, folderRepo) }
                newNoteRequest.value = null
                selectedNotePath.value = plan.note.path
            },
        )
    }
    // A note is deleted only on confirm; an open note that goes is deselected.
    pendingDelete.value?.let { path ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteNote(noteRepo, path) }
                    if (selectedNotePath.value == path) selectedNotePath.value = null
                    pendingDelete.value = null
                }) { Text(stringResource(Res.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(stringResource(Res.string.delete_note_title)) },
            text = { Text(stringResource(Res.string.delete_note_message)) },
        )
    }
}
