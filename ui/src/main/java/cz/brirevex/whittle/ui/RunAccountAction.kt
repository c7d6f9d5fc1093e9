/*
 * Runs an account action and maps its failure to a string resource: the four known account
 * exceptions each get their own message, and any other exception gets the generic one.
 * Cancellation is not mapped; it propagates so the caller's coroutine still ends.
 */
package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.account.EmailInUseException
import cz.brirevex.whittle.core.sync.account.InvalidEmailException
import cz.brirevex.whittle.core.sync.account.WeakPasswordException
import cz.brirevex.whittle.core.sync.account.WrongPasswordException
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.account_error_email_in_use
import cz.brirevex.whittle.ui.resources.account_error_invalid_email
import cz.brirevex.whittle.ui.resources.account_error_other
import cz.brirevex.whittle.ui.resources.account_error_weak_password
import cz.brirevex.whittle.ui.resources.account_error_wrong_password
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.StringResource

/**
 * Runs one account action and returns the message for its failure, or null when it succeeded.
 * The account exceptions with a known cause get their own text; any other failure gets
 * [Res.string.account_error_other]. Cancellation is rethrown, never reported.
 */
suspend fun runAccountAction(block: suspend () -> Unit): StringResource? =
    try {
        block()
        // Success is signalled by null, so callers show a message only when one comes back.
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Each exception is matched by its type, so a subclass of a listed exception gets that
        // exception's message.
        when (e) {
            is WrongPasswordException -> Res.string.account_error_wrong_password
            is WeakPasswordException -> Res.string.account_error_weak_password
            is InvalidEmailException -> Res.string.account_error_invalid_email
            is EmailInUseException -> Res.string.account_error_email_in_use
            else -> Res.string.account_error_other
        }
    }
