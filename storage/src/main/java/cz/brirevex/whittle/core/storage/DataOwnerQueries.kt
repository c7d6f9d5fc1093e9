/*
 * Wraps SQLDelight driver calls for the `dataOwner` table: reading the row with id 0, writing it
 * and deleting it. Both writes notify listeners registered on `dataOwner`, so queries from
 * selectOwner learn of the change.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * `dataOwner` — who the local data belongs to. See DataOwner.sq.
 */
public class DataOwnerQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Filters on id 0, so it yields at most the single owner row; uid is asserted non-null, while
     * email may be null.
     */
    public fun <T : Any> selectOwner(mapper: (
        id: Long,
        uid: String,
        email: String?,
    ) -> T): Query<T> = Query(-5545412, arrayOf("dataOwner"), driver, "DataOwner.sq", "selectOwner", "SELECT dataOwner.id, dataOwner.uid, dataOwner.email FROM dataOwner WHERE id = 0") {
        cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)
        )
    }

    public fun selectOwner(): Query<DataOwner> = selectOwner { id, uid, email ->
        DataOwner(
            id,
            uid,
            email
        )
    }

    public fun setOwner(uid: String, email: String?): QueryResult<Long> {
        // The fixed id 0 with INSERT OR REPLACE overwrites any existing owner instead of adding a
        // second row.
        val result = driver.execute(667334252, """INSERT OR REPLACE INTO dataOwner (id, uid, email) VALUES (0, ?, ?)""", 2) {
            bindString(0, uid)
            bindString(1, email)
        }
        // Without this notification, observers of selectOwner would keep showing the old owner.
        notifyQueries(667334252) { emit -> emit("dataOwner") }
        return result
    }

    public fun clearOwner(): QueryResult<Long> {
        // Has no WHERE clause, so it deletes every row, not only id 0.
        val result = driver.execute(-1308334943, """DELETE FROM dataOwner""", 0)
        notifyQueries(-1308334943) { emit -> emit("dataOwner") }
        return result
    }
}
