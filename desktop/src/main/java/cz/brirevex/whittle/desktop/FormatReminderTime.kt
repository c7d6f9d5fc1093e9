/*
 * Formats a reminder's date-time for a notification with the JDK's localized styles: a short time
 * when it falls on today, otherwise a medium date with a short time. Today and the locale are
 * parameters, so a caller can fix them.
 */
package cz.brirevex.whittle.desktop

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.todayIn

// Čas připomínky pro text notifikace: dnes jen čas, jindy i datum.
internal fun formatReminderTime(
    at: LocalDateTime,
    today: LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault()),
    locale: Locale = Locale.getDefault(),
): String {
    val formatter = if (at.date == today) {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    } else {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    }
    // The kotlinx value becomes a java.time LocalDateTime and no time zone is applied, so the
    // stored wall-clock time is printed as it is.
    return formatter.withLocale(locale).format(at.toJavaLocalDateTime())
}
