package cz.brirevex.whittle.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * "Today" as a recomposing value: initialised from [Clock.System] and re-read on a one-minute tick,
 * updating only when the date actually changes (local midnight rollover).
 */
@Composable
fun rememberToday(): State<LocalDate> =
    produceState(initialValue = Clock.System.todayIn(TimeZone.currentSystemDefault())) {
        while (true) {
            // The date can lag local midnight by up to a minute. The loop stops when the
            // produceState coroutine is cancelled on leaving composition.
            delay(60_000)
            val now = Clock.System.todayIn(TimeZone.currentSystemDefault())
            if (now != value) value = now
        }
    }
