/*
 * Records which reminder keys were delivered and which are snoozed, as two JSON maps from key to
 * epoch milliseconds in Settings. Each public call takes one lock and re-reads the maps from
 * settings, so nothing is cached in memory. markDelivered prunes old delivered entries and clears
 * the key's snooze, while snooze removes the key from delivered. These operations therefore leave
 * a key in at most one map.
 */
package cz.brirevex.whittle.core.storage

import com.russhwolf.settings.Settings
import cz.brirevex.whittle.core.model.ReminderState
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

private val entriesSerializer = MapSerializer(String.serializer(), Long.serializer())

/**
 * Settings-backed [ReminderState] store. Keys map to **epoch milliseconds** (not raw Instants).
 */
public class ReminderStateStore @OptIn(ExperimentalTime::class) constructor(
    private val settings: Settings,
    private val clock: Clock = Clock.System,
) {
    private val lock = Any()

    // Both maps are read under the lock, so they form a consistent pair. Delivery times are
    // dropped here and serve only for pruning.
    public fun state(): ReminderState =
        synchronized(lock) {
            ReminderState(
                delivered = read(KEY_DELIVERED).keys,
                snoozedUntil = read(KEY_SNOOZED).mapValues { Instant.fromEpochMilliseconds(it.value) },
            )
        }

    public fun markDelivered(key: String) {
        // Atomic read-modify-write: without the lock two concurrent marks could both read the same
        // delivered snapshot and drop one key (a lost update).
        synchronized(lock) {
            val now = clock.now()
            // Entries survive only while their age is below 7 days: one 6 days old is kept, one 8
            // days old is dropped. The key is added after filtering, so marking it again refreshes
            // its time.
            val delivered =
                read(KEY_DELIVERED).filterValues { at -> now - Instant.fromEpochMilliseconds(at) < RETENTION } + (key to
                    now.toEpochMilliseconds())
            write(KEY_DELIVERED, delivered)
            write(KEY_SNOOZED, read(KEY_SNOOZED) - key) // marking delivered clears any snooze
        }
    }

    public fun snooze(
        key: String,
        until: Instant,
    ): Unit =
        synchronized(lock) {
            // Clearing delivered keeps a snoozed key from also being reported as delivered.
            write(KEY_DELIVERED, read(KEY_DELIVERED) - key)
            write(KEY_SNOOZED, read(KEY_SNOOZED) + (key to until.toEpochMilliseconds()))
        }

    private fun read(key: String): Map<String, Long> =
        settings.getStringOrNull(key)?.let {
            // Missing or unparsable JSON reads as an empty map, and the next write then overwrites
            // those entries.
            runCatching { Json.decodeFromString(entriesSerializer, it) }.getOrNull()
        } ?: emptyMap()

    private fun write(
        key: String,
        entries: Map<String, Long>,
    ) {
        settings.putString(key, Json.encodeToString(entriesSerializer, entries))
    }

    private companion object {
        const val KEY_DELIVERED = "reminders_delivered"
        const val KEY_SNOOZED = "reminders_snoozed"

        /**
         * Pruning applies only to delivered entries and only inside markDelivered.
         */
        val RETENTION = 7.days // GC delivered entries beyond a week
    }
}
