/*
 * Empties every local table in one transaction, then tells SQLDelight listeners that each of those
 * tables changed, so that observing queries re-run. The twelve DELETE statements run in order
 * inside transactionWithResult. The notification is attached with also, so it fires only after the
 * transaction block returns. If any DELETE throws, the notification is never reached.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class LocalWipeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The returned QueryResult is the one from the last DELETE, on vaultList, and not a sum over all
   * the tables.
   */
  public fun wipeAll(): QueryResult<Long> = transactionWithResult {
    driver.execute(
      identifier = -1090104601,
      sql = """DELETE FROM tasks""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104600,
      sql = """DELETE FROM projects""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104599,
      sql = """DELETE FROM notes""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104598,
      sql = """DELETE FROM noteLinks""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104597,
      sql = """DELETE FROM noteSyncVersions""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104596,
      sql = """DELETE FROM folders""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104595,
      sql = """DELETE FROM localSyncMeta""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104594,
      sql = """DELETE FROM syncState""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104593,
      sql = """DELETE FROM dataOwner""",
      parameters = 0,
    )
    driver.execute(
      identifier = -1090104592,
      sql = """DELETE FROM vaultItems""",
      parameters = 0,
    )
    driver.execute(
      identifier = 566495816,
      sql = """DELETE FROM vaultState""",
      parameters = 0,
    )
    driver.execute(
      identifier = 566495817,
      sql = """DELETE FROM vaultList""",
      parameters = 0,
    )
  }.also {
    // The names emitted here have to match the tables deleted above, twelve in each list. A table
    // left off this list would keep showing its stale rows to observers.
    notifyQueries(-1556439882) { emit ->
      emit("dataOwner")
      emit("folders")
      emit("localSyncMeta")
      emit("noteLinks")
      emit("noteSyncVersions")
      emit("notes")
      emit("projects")
      emit("syncState")
      emit("tasks")
      emit("vaultItems")
      emit("vaultList")
      emit("vaultState")
    }
  }
}
