package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/** A folder row as stored in the database. */
data class Folders(
    val path: String,
    val updatedAt: Instant,
) {
    /**
     * Converts updatedAt between Instant and its stored String form.
     */
    class Adapter(val updatedAtAdapter: ColumnAdapter<Instant, String>)
}
