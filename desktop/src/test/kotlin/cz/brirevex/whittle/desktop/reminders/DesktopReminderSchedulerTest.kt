/*
 * Runs DesktopReminderScheduler against an in-memory SQLite task table, with the clock frozen at
 * one instant. ReminderStateStore is backed by plain Properties. Of three reminders, a minute
 * past, two days past and two hours ahead, only the first is expected to be shown. A notifier that
 * throws must leave the delivered set empty. A working notifier must record exactly the shown
 * reminder's key.
 */
package cz.brirevex.whittle.desktop.reminders

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PropertiesSettings
import cz.brirevex.whittle.core.model.Reminder
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.ReminderStateStore
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class DesktopReminderSchedulerTest {

    @Test
    fun `fires a due reminder and records it only once shown`() = runBlocking {
        val now = Instant.parse("2031-03-14T10:00:00Z")
        val clock = object : Clock { override fun now() = now }
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { WhittleDatabase.Schema.create(it) }
        val tasks = TaskRepository(createWhittleDatabase(driver))
        // Reminder times are local date-times, so instants are converted with the machine's zone,
        // which keeps the offsets from now the same wherever the test runs.
        fun at(instant: Instant) = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        tasks.upsert(Task("due", "Call the bank", reminderTime = at(now - 1.minutes), createdAt = now, updatedAt = now))
        tasks.upsert(Task("stale", "Long gone", reminderTime = at(now - 48.hours), createdAt = now, updatedAt = now))
        tasks.upsert(Task("later", "Not yet", reminderTime = at(now + 2.hours), createdAt = now, updatedAt = now))
        val store = ReminderStateStore(PropertiesSettings(Properties()), clock)

        // A notification that fails (no tray) is not recorded, so it comes again next time.
        assertFailsWith<IllegalStateException> {
            // The notifier's exception escapes run() and ends this call; the timeout only guards
            // against a scheduler that never notifies.
            withTimeout(10.seconds) { DesktopReminderScheduler(tasks, store, { error("tray gone") }, clock).run() }
        }
        assertTrue(store.state().delivered.isEmpty())

        val shown = Channel<Reminder>(Channel.UNLIMITED)
        // run() goes in its own job so the test can cancel it once the first reminder arrives.
        val job = launch { DesktopReminderScheduler(tasks, store, { shown.send(it) }, clock).run() }
        val first = withTimeout(10.seconds) { shown.receive() }
        job.cancel()
        assertEquals("due", first.taskId)
        assertEquals(setOf(first.key), store.state().delivered)
        // An unlimited channel never suspends the sender, so an empty channel here means neither
        // the stale nor the future reminder was sent.
        assertTrue(shown.tryReceive().isFailure)
    }
}
