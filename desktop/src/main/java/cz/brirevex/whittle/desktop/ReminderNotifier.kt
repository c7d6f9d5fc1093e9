/*
 * Turns a Reminder into a tray notification: the title is the reminder's own title, and the
 * message is the localized reminder_notification string filled with the formatted reminder time.
 */
package cz.brirevex.whittle.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import cz.brirevex.whittle.core.model.Reminder
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.reminder_notification

import org.jetbrains.compose.resources.getString

internal class ReminderNotifier(
    private val trayState: TrayState,
) : suspend (Reminder) -> Unit {
    override suspend operator fun invoke(reminder: Reminder) {
        // The suspending getString lookup finishes before the notification is built and sent.
        trayState.sendNotification(
            Notification(
                title = reminder.title,
                message = getString(Res.string.reminder_notification, formatReminderTime(reminder.at)),
            ),
        )
    }
}
