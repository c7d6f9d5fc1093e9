/*
 * Converts model values to and from the text columns that the SQLDelight database stores, and
 * groups those converters into per-table adapters for the database constructor. Enums are stored
 * by constant name, dates and instants by their toString form, and structured values such as
 * recurrence rules, tag sets and frontmatter maps are stored as JSON through the default Json
 * instance. createWhittleDatabase wires the table adapters into WhittleDatabase, and
 * wipeAllLocalData works on a database built this way.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.db.SqlDriver

import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.TaskStatus

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Stores the constant name. Decoding uses valueOf, so renaming a constant makes existing rows
 * throw IllegalArgumentException when read.
 */
val taskStatusAdapter = object : ColumnAdapter<TaskStatus, String> {
    override fun encode(value: TaskStatus): String = value.name
    override fun decode(databaseValue: String): TaskStatus = TaskStatus.valueOf(databaseValue)
}

/**
 * Same name-based scheme as the status adapter, so the same rule applies: constant names must stay
 * stable across stored data.
 */
val priorityAdapter = object : ColumnAdapter<Priority, String> {
    override fun encode(value: Priority): String = value.name
    override fun decode(databaseValue: String): Priority = Priority.valueOf(databaseValue)
}

/**
 * toString and parse are inverses for LocalDate, so a value survives a round trip unchanged.
 */
val localDateAdapter = object : ColumnAdapter<LocalDate, String> {
    override fun encode(value: LocalDate): String = value.toString()
    override fun decode(databaseValue: String): LocalDate = LocalDate.parse(databaseValue)
}

val localDateTimeAdapter = object : ColumnAdapter<LocalDateTime, String> {
    override fun encode(value: LocalDateTime): String = value.toString()
    override fun decode(databaseValue: String): LocalDateTime = LocalDateTime.parse(databaseValue)
}

/**
 * Instant text is parsed back with Instant.parse, so the column must hold only strings this
 * adapter wrote.
 */
val instantAdapter = object : ColumnAdapter<Instant, String> {
    override fun encode(value: Instant): String = value.toString()
    override fun decode(databaseValue: String): Instant = Instant.parse(databaseValue)
}

val recurrenceRuleAdapter = object : ColumnAdapter<RecurrenceRule, String> {
    // Uses the default Json configuration, so decoding throws on malformed text or on keys the
    // RecurrenceRule serializer does not know.
    override fun encode(value: RecurrenceRule): String = Json.encodeToString(RecurrenceRule.serializer(), value)
    override fun decode(databaseValue: String): RecurrenceRule = Json.decodeFromString(RecurrenceRule.serializer(), databaseValue)
}

val tagsAdapter = object : ColumnAdapter<Set<String>, String> {
    // Built once per adapter object. The set {"a","b"} encodes as ["a","b"], and repeated entries
    // in a stored array collapse into one on decode.
    private val serializer: KSerializer<Set<String>> = SetSerializer(String.serializer())
    override fun encode(value: Set<String>): String = Json.encodeToString(serializer, value)
    override fun decode(databaseValue: String): Set<String> = Json.decodeFromString(serializer, databaseValue)
}

val frontmatterAdapter = object : ColumnAdapter<Map<String, String>, String> {
    // Encodes as a flat JSON object such as {"k":"v"}. Nested or non-string values cannot be
    // stored.
    private val serializer: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    override fun encode(value: Map<String, String>): String = Json.encodeToString(serializer, value)
    override fun decode(databaseValue: String): Map<String, String> = Json.decodeFromString(serializer, databaseValue)
}

val entityTypeAdapter = object : ColumnAdapter<EntityType, String> {
    override fun encode(value: EntityType): String = value.name
    override fun decode(databaseValue: String): EntityType = EntityType.valueOf(databaseValue)
}

/**
 * Only the entity type column of LocalSyncMeta needs a converter.
 */
val localSyncMetaAdapter: LocalSyncMeta.Adapter = LocalSyncMeta.Adapter(
    entityTypeAdapter = entityTypeAdapter,
)

/**
 * Both LocalDateTime columns share one adapter, and all three Instant columns share another.
 */
val tasksAdapter: Tasks.Adapter = Tasks.Adapter(
    statusAdapter = taskStatusAdapter,
    priorityAdapter = priorityAdapter,
    dueDateAdapter = localDateAdapter,
    scheduledTimeAdapter = localDateTimeAdapter,
    reminderTimeAdapter = localDateTimeAdapter,
    recurrenceAdapter = recurrenceRuleAdapter,
    tagsAdapter = tagsAdapter,
    createdAtAdapter = instantAdapter,
    updatedAtAdapter = instantAdapter,
    completedAtAdapter = instantAdapter,
)

/**
 * Linked task ids share the tags format, a JSON array of strings.
 */
val notesAdapter: Notes.Adapter = Notes.Adapter(
    frontmatterAdapter = frontmatterAdapter,
    linkedTaskIdsAdapter = tagsAdapter,
    tagsAdapter = tagsAdapter,
    updatedAtAdapter = instantAdapter,
)

/**
 * Folders convert only their update timestamp.
 */
val foldersAdapter: Folders.Adapter = Folders.Adapter(
    updatedAtAdapter = instantAdapter,
)

/** Vytvoří databázi nad daným drajverem se všemi sloupcovými adaptéry. */
fun createWhittleDatabase(driver: SqlDriver): WhittleDatabase = WhittleDatabase(
    driver = driver,
    foldersAdapter = foldersAdapter,
    localSyncMetaAdapter = localSyncMetaAdapter,
    notesAdapter = notesAdapter,
    tasksAdapter = tasksAdapter,
)

/**
 * Smaže všechna lokální data.
 */
fun WhittleDatabase.wipeAllLocalData() {
    // Which tables are cleared is decided entirely by the wipeAll query definition.
    localWipeQueries.wipeAll()
}
