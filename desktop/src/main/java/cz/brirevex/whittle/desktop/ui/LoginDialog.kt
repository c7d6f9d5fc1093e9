/*
 * Drives sign-in from a dialog. Each button runs one suspend step through attempt, which launches
 * it in the dialog's scope and turns any failure into a message via runLoginAction. For steps that
 * sign in, attempt calls onSignedIn on success. While a step runs, busy disables the fields and
 * buttons and blocks dismissal from outside the dialog. DeviceRevokedNotice is a separate notice
 * that can lead back into signing in.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.GoogleAccountExistsException
import cz.brirevex.whittle.core.sync.account.GoogleSignInCancelledException
import cz.brirevex.whittle.core.sync.account.GoogleSignInFailedException
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.desktop.PasswordResetSender
import cz.brirevex.whittle.desktop.loginWithEmail
import cz.brirevex.whittle.desktop.loginWithGoogle
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.device_revoked_text
import cz.brirevex.whittle.desktop.resources.device_revoked_title
import cz.brirevex.whittle.desktop.resources.login_email
import cz.brirevex.whittle.desktop.resources.login_forgot
import cz.brirevex.whittle.desktop.resources.login_google
import cz.brirevex.whittle.desktop.resources.login_google_cancelled
import cz.brirevex.whittle.desktop.resources.login_google_exists
import cz.brirevex.whittle.desktop.resources.login_google_failed
import cz.brirevex.whittle.desktop.resources.login_password
import cz.brirevex.whittle.desktop.resources.login_submit
import cz.brirevex.whittle.desktop.resources.login_title
import cz.brirevex.whittle.desktop.resources.login_to_signin
import cz.brirevex.whittle.desktop.resources.login_to_signup
import cz.brirevex.whittle.desktop.resources.settings_ok
import cz.brirevex.whittle.desktop.resources.signup_submit
import cz.brirevex.whittle.desktop.resources.signup_title
import cz.brirevex.whittle.desktop.signUpWithEmail
import cz.brirevex.whittle.ui.googleSignIn
import cz.brirevex.whittle.ui.login
import cz.brirevex.whittle.ui.resetPassword
import cz.brirevex.whittle.ui.runAccountAction
import cz.brirevex.whittle.ui.signUp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Runs one sign-in step and returns the message for its failure, or null when it went through.
 * The Google outcomes the account messages don't know get their own text; the rest goes through
 * [runAccountAction] (wrong password, weak password, bad or taken address, anything else).
 */
internal suspend fun runLoginAction(block: suspend () -> Unit): StringResource? {
    // Set by a catch below before the exception leaves block, and read only after runAccountAction
    // has returned.
    var google: StringResource? = null
    // The Google exceptions are caught inside the block handed to runAccountAction, so the wrapper
    // still sees every failure, Google or not.
    val failure = runAccountAction {
        try {
            block()
        } catch (e: GoogleAccountExistsException) {
            // The Google token waits in the session; a password sign-in of the address links it.
            google = Res.string.login_google_exists
            // Rethrown so runAccountAction still treats the step as failed; only the text shown
            // changes.
            throw e
        } catch (e: GoogleSignInCancelledException) {
            google = Res.string.login_google_cancelled
            throw e
        } catch (e: GoogleSignInFailedException) {
            google = Res.string.login_google_failed
            throw e
        }
    }
    // Null when runAccountAction reports no failure. Otherwise a recorded Google message wins over
    // its own: a closed browser sign-in shows login_google_cancelled, while a wrong password keeps
    // the message runAccountAction chose.
    return if (failure == null) null else google ?: failure
}

/**
 * The sign-in dialog: e-mail and password (sign in or create an account), the reset mail and
 * Google. A successful sign-in sets [session], closes the dialog through [showLogin] and calls
 * [onSignedIn] (the window then attaches the local data to the account).
 */
@Composable
fun LoginDialog(
    accountSession: AccountSession,
    session: MutableState<FirebaseSession?>,
    showLogin: MutableState<Boolean>,
    onSignedIn: () -> Unit,
) {
    // The typed values live as long as the dialog does and survive switching between sign-in and
    // sign-up.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // True shows account creation: the title, the submit label and the action change, and the
    // reset button is hidden.
    val creating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<StringResource?>(null) }
    // Shown under the fields when not empty. attempt clears it before every step, and only the
    // reset step is handed it.
    val info = remember { mutableStateOf("") }
    // True from the start of a step until its result is in. Meanwhile every control except Cancel
    // is disabled.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // One step at a time; a sign-in that went through hands over to [onSignedIn].
    fun attempt(signsIn: Boolean, block: suspend () -> Unit) {
        // The old error and info are cleared before the new step starts, so stale messages don't
        // sit beside a running step.
        busy.value = true
        error.value = null
        info.value = ""
        scope.launch {
            val failure = runLoginAction(block)
            error.value = failure
            busy.value = false
            // busy is cleared before onSignedIn runs. A reset mail (signsIn false) never calls
            // onSignedIn, even when it went through.
            if (failure == null && signsIn) onSignedIn()
        }
    }

    // The mode is read at click time. creating decides whether the typed address and password
    // create an account or sign in; both count as signing in.
    val submit = {
        if (creating.value) {
            attempt(true) { signUp(email, password) { e, p -> signUpWithEmail(accountSession, session, showLogin, e, p) } }
        } else {
            attempt(true) { login(email, password) { e, p -> loginWithEmail(accountSession, session, showLogin, e, p) } }
        }
    }
    // Clicking outside or pressing Esc closes the dialog only while idle, so a stray click cannot
    // cut off a running step. The confirm button needs a non-blank address and a non-empty
    // password, and spaces count as password content.
    AlertDialog(
        onDismissRequest = { if (!busy.value) showLogin.value = false },
        title = { Text(stringResource(if (creating.value) Res.string.signup_title else Res.string.login_title)) },
        text = {
            Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text(stringResource(Res.string.login_email)) },
                    singleLine = true,
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(stringResource(Res.string.login_password)) },
                    singleLine = true,
                    enabled = !busy.value,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // error holds a resource and is turned into text only here, while composing.
                error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                if (info.value.isNotEmpty()) Text(info.value, style = MaterialTheme.typography.bodySmall)
                // Switching mode clears the error but keeps both fields, so the same address can
                // be tried the other way.
                TextButton(enabled = !busy.value, onClick = { creating.value = !creating.value; error.value = null }) {
                    Text(stringResource(if (creating.value) Res.string.login_to_signin else Res.string.login_to_signup))
                }
                if (!creating.value) {
                    // Shown only in sign-in mode and enabled only with an address typed. It passes
                    // signsIn false, so a sent mail does not count as signing in.
                    TextButton(enabled = !busy.value && email.value.isNotBlank(), onClick = {
                        attempt(false) { resetPassword(email, info, PasswordResetSender(accountSession)) }
                    }) { Text(stringResource(Res.string.login_forgot)) }
                }
                // Only when the host wired a Google sign-in (a client id is set).
                if (accountSession.googleSignInAvailable) {
                    // Counts as a sign-in step. Its failures come back through runLoginAction with
                    // the Google-specific texts.
                    OutlinedButton(enabled = !busy.value, onClick = {
                        attempt(true) { googleSignIn { loginWithGoogle(accountSession, session, showLogin) } }
                    }) { Text(stringResource(Res.string.login_google)) }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty(),
                onClick = submit,
            ) { Text(stringResource(if (creating.value) Res.string.signup_submit else Res.string.login_submit)) }
        },
        dismissButton = {
            // Also while busy: closing the dialog cancels its scope, so a Google sign-in waiting on
            // the browser stops.
            TextButton(onClick = { showLogin.value = false }) { Text(stringResource(Res.string.cancel)) }
        },
    )
}

/**
 * Told once this device was revoked from another one: its local data are gone and it is signed
 * out ([cz.brirevex.whittle.desktop.handleDeviceAlert] sets [showDeviceRevoked]).
 */
@Composable
fun DeviceRevokedNotice(showDeviceRevoked: MutableState<Boolean>, onSignIn: () -> Unit) {
    // Both buttons close the notice. The second, labelled like the sign-in submit, also calls
    // onSignIn after the flag is already false.
    AlertDialog(
        onDismissRequest = { showDeviceRevoked.value = false },
        title = { Text(stringResource(Res.string.device_revoked_title)) },
        text = { Text(stringResource(Res.string.device_revoked_text)) },
        confirmButton = {
            TextButton(onClick = { showDeviceRevoked.value = false }) { Text(stringResource(Res.string.settings_ok)) }
        },
        dismissButton = {
            TextButton(onClick = { showDeviceRevoked.value = false; onSignIn() }) { Text(stringResource(Res.string.login_submit)) }
        },
    )
}
