package cz.brirevex.whittle.core.storage

/**
 * Row of the `dataOwner` table: who the local data belongs to. There is at
 * most one row (id 0).
 */
public data class DataOwner(
    val id: Long,
    val uid: String,
    val email: String?,
)
