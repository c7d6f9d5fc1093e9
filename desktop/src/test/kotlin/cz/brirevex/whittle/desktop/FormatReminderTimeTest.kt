/*
 * Checks that formatReminderTime shows only the time for a reminder on the passed-in today, and
 * adds the date for any other day.
 */
package cz.brirevex.whittle.desktop

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

class FormatReminderTimeTest {

    @Test
    fun `shows the date only when the reminder is not today`() {
        val today = LocalDate(2031, 3, 14)
        // Passing today and the locale in explicitly keeps the result independent of the machine's
        // clock and regional settings.
        val todayText = formatReminderTime(LocalDateTime(2031, 3, 14, 9, 5), today, Locale.UK)
        val laterText = formatReminderTime(LocalDateTime(2031, 3, 15, 9, 5), today, Locale.UK)
        assertTrue("09:05" in todayText, todayText)
        assertFalse("2031" in todayText, todayText)
        assertTrue("2031" in laterText && "15" in laterText && "09:05" in laterText, laterText)
    }
}
