package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.desktop.reminders.DesktopReminderScheduler

// Spustí plánovač připomenutí na pozadí.
internal suspend fun runReminderScheduler(reminderScheduler: DesktopReminderScheduler) {
    // Suspends until run() returns, keeping the calling coroutine occupied meanwhile.
    reminderScheduler.run()
}
