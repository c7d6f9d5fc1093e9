/*
 * Wraps SQLite access for vault storage through SQLDelight: items go in vaultItems, per-vault
 * metadata in vaultState, and one shared list in vaultList. Read methods return Query objects
 * built from the private inner query classes. These bind their arguments only when executed and
 * attach listeners to the table they read. Write methods run one statement through the driver,
 * then call notifyQueries with the tables they touched, so live queries on those tables re-run.
 * The wipe methods group several deletes in a transaction and send their notification after the
 * transaction block returns.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement passes its own integer identifier to the driver, which keys statements by it, so
 * each distinct SQL text needs its own value.
 */
public class VaultQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position in the SELECT order of SelectAllItemsQuery: 0 vaultId, 1 id, 2
   * version, 3 keyVersion, 4 blob, 5 dirty. Every column except blob is asserted non-null with !!,
   * so a NULL in any of them throws while the row is mapped.
   */
  public fun <T : Any> selectAllItems(vaultId: String, mapper: (
    vaultId: String,
    id: String,
    version: Long,
    keyVersion: Long,
    blob: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectAllItemsQuery(vaultId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * Default mapping into VaultItems; the lambda parameter is named vaultId_ so it does not shadow
   * the vaultId argument.
   */
  public fun selectAllItems(vaultId: String): Query<VaultItems> = selectAllItems(vaultId) { vaultId_,
      id, version, keyVersion, blob, dirty ->
    VaultItems(
      vaultId_,
      id,
      version,
      keyVersion,
      blob,
      dirty
    )
  }

  /**
   * Filters on both vaultId and id. The result stays a Query, so the caller chooses how to read
   * it, for example one row, or null when nothing matches.
   */
  public fun <T : Any> selectItem(
    vaultId: String,
    id: String,
    mapper: (
      vaultId: String,
      id: String,
      version: Long,
      keyVersion: Long,
      blob: String?,
      dirty: Long,
    ) -> T,
  ): Query<T> = SelectItemQuery(vaultId, id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectItem(vaultId: String, id: String): Query<VaultItems> = selectItem(vaultId, id) {
      vaultId_, id_, version, keyVersion, blob, dirty ->
    VaultItems(
      vaultId_,
      id_,
      version,
      keyVersion,
      blob,
      dirty
    )
  }

  /**
   * Returns only rows whose dirty column is exactly 1, so a row with dirty 0 or 2 is left out.
   * Column order and null checks match selectAllItems.
   */
  public fun <T : Any> selectDirtyItems(vaultId: String, mapper: (
    vaultId: String,
    id: String,
    version: Long,
    keyVersion: Long,
    blob: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectDirtyItemsQuery(vaultId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectDirtyItems(vaultId: String): Query<VaultItems> =
      selectDirtyItems(vaultId) { vaultId_, id, version, keyVersion, blob, dirty ->
    VaultItems(
      vaultId_,
      id,
      version,
      keyVersion,
      blob,
      dirty
    )
  }

  /**
   * Positions follow SelectVaultStateQuery: 0 vaultId, 1 lastVersion, 2 stateJson, 3 name, 4
   * pairingPending. stateJson and name may be NULL; the other columns are asserted non-null.
   */
  public fun <T : Any> selectVaultState(vaultId: String, mapper: (
    vaultId: String,
    lastVersion: Long,
    stateJson: String?,
    name: String?,
    pairingPending: Long,
  ) -> T): Query<T> = SelectVaultStateQuery(vaultId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectVaultState(vaultId: String): Query<VaultState> = selectVaultState(vaultId) {
      vaultId_, lastVersion, stateJson, name, pairingPending ->
    VaultState(
      vaultId_,
      lastVersion,
      stateJson,
      name,
      pairingPending
    )
  }

  /**
   * Reads the row with id 0 that saveVaultList writes, and yields no value if that row is absent.
   * Listeners attach to vaultList, so saveVaultList and wipeAllVaults both make this query re-run.
   */
  public fun selectVaultList(): Query<String> = Query(-1_241_857_200,
      arrayOf("vaultList"), driver, "Vault.sq", "selectVaultList",
      "SELECT listJson FROM vaultList WHERE id = 0") { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertItem(
    vaultId: String,
    id: String,
    version: Long,
    keyVersion: Long,
    blob: String?,
    dirty: Long,
  ): QueryResult<Long> {
    // When the new row clashes with a unique or primary key, INSERT OR REPLACE deletes the old row
    // before inserting. Two calls with the same key therefore leave one row holding the later
    // values.
    val result = driver.execute(819_715_174,
        """INSERT OR REPLACE INTO vaultItems (vaultId, id, version, keyVersion, blob, dirty) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindString(0, vaultId)
          bindString(1, id)
          bindLong(2, version)
          bindLong(3, keyVersion)
          // A null blob binds SQL NULL, which the mappers read back as null.
          bindString(4, blob)
          bindLong(5, dirty)
        }
    // Runs after the write, so live item queries reload and see the new row.
    notifyQueries(819_715_174) { emit ->
      emit("vaultItems")
    }
    return result
  }

  public fun deleteItem(vaultId: String, id: String): QueryResult<Long> {
    // Deleting a pair that does not exist is not an error; the result then reports 0 affected
    // rows.
    val result = driver.execute(-998_724_894, """DELETE FROM vaultItems WHERE vaultId = ? AND id = ?""", 2) {
          bindString(0, vaultId)
          bindString(1, id)
        }
    notifyQueries(-998_724_894) { emit ->
      emit("vaultItems")
    }
    return result
  }

  public fun ensureVaultState(vaultId: String): QueryResult<Long> {
    // INSERT OR IGNORE leaves an existing row untouched, so repeating the call is harmless. A new
    // row starts with lastVersion 0 and with NULL stateJson and name. The UPDATE methods below
    // change nothing for a vault that has no row, so this call must run before them.
    val result = driver.execute(-1_413_167_903,
        """INSERT OR IGNORE INTO vaultState (vaultId, lastVersion, stateJson, name) VALUES (?, 0, NULL, NULL)""",
        1) {
          bindString(0, vaultId)
        }
    notifyQueries(-1_413_167_903) { emit ->
      emit("vaultState")
    }
    return result
  }

  public fun updateVaultState(
    lastVersion: Long,
    stateJson: String?,
    vaultId: String,
  ): QueryResult<Long> {
    // Arguments bind in placeholder order, so vaultId comes last even though it selects the row.
    val result = driver.execute(-1_446_940_756,
        """UPDATE vaultState SET lastVersion = ?, stateJson = ? WHERE vaultId = ?""", 3) {
          bindLong(0, lastVersion)
          bindString(1, stateJson)
          bindString(2, vaultId)
        }
    notifyQueries(-1_446_940_756) { emit ->
      emit("vaultState")
    }
    return result
  }

  public fun saveVaultName(name: String?, vaultId: String): QueryResult<Long> {
    // Passing a null name stores NULL and clears the saved name.
    val result = driver.execute(1_295_257_820, """UPDATE vaultState SET name = ? WHERE vaultId = ?""", 2) {
          bindString(0, name)
          bindString(1, vaultId)
        }
    notifyQueries(1_295_257_820) { emit ->
      emit("vaultState")
    }
    return result
  }

  /**
   * pairingPending is stored as a Long, and selectVaultState reads it back unchanged.
   */
  public fun setPairingPending(pairingPending: Long, vaultId: String): QueryResult<Long> {
    val result = driver.execute(-924_100_947,
        """UPDATE vaultState SET pairingPending = ? WHERE vaultId = ?""", 2) {
          bindLong(0, pairingPending)
          bindString(1, vaultId)
        }
    notifyQueries(-924_100_947) { emit ->
      emit("vaultState")
    }
    return result
  }

  public fun saveVaultList(listJson: String): QueryResult<Long> {
    // The fixed id 0 keeps vaultList to a single row, and each save replaces the previous
    // listJson.
    val result = driver.execute(1_295_206_127,
        """INSERT OR REPLACE INTO vaultList (id, listJson) VALUES (0, ?)""", 1) {
          bindString(0, listJson)
        }
    notifyQueries(1_295_206_127) { emit ->
      emit("vaultList")
    }
    return result
  }

  /**
   * Both deletes commit or roll back together. transactionWithResult returns the block's last
   * expression, so the value is the vaultState delete result, not the item count. The vaultList
   * row is left as it is.
   */
  public fun wipeVault(vaultId: String): QueryResult<Long> = transactionWithResult {
    driver.execute(-1_033_388_008, """DELETE FROM vaultItems WHERE vaultId = ?""", 1) {
          bindString(0, vaultId)
        }
    driver.execute(-1_033_388_007, """DELETE FROM vaultState WHERE vaultId = ?""", 1) {
          bindString(0, vaultId)
        }
  }.also {
    // Runs in also, after the transaction block returns, so listeners on both tables re-query only
    // once both deletes have run.
    notifyQueries(365_404_711) { emit ->
      emit("vaultItems")
      emit("vaultState")
    }
  }

  /**
   * Clears all three tables in one transaction. The returned result comes from the vaultList
   * delete, the block's last statement.
   */
  public fun wipeAllVaults(): QueryResult<Long> = transactionWithResult {
    driver.execute(712_348_904, """DELETE FROM vaultItems""", 0)
    driver.execute(712_348_905, """DELETE FROM vaultState""", 0)
    driver.execute(712_348_906, """DELETE FROM vaultList""", 0)
  }.also {
    notifyQueries(300_182_263) { emit ->
      emit("vaultItems")
      emit("vaultList")
      emit("vaultState")
    }
  }

  /**
   * Keeps vaultId and binds it only inside execute, so each run reads the current rows for that
   * vault.
   */
  private inner class SelectAllItemsQuery<out T : Any>(
    public val vaultId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on vaultItems, the name every item write passes to notifyQueries, so upsertItem,
     * deleteItem and both wipes reach this listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("vaultItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vaultItems", listener = listener)
    }

    /**
     * Hands mapper straight to executeQuery, which walks the cursor. The single placeholder is
     * filled by the binder block below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 127_326_527,
      sql = """SELECT vaultItems.vaultId, vaultItems.id, vaultItems.version, vaultItems.keyVersion, vaultItems.blob, vaultItems.dirty FROM vaultItems WHERE vaultId = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, vaultId)
    }

    /**
     * This text labels the query when it is printed or logged.
     */
    override fun toString(): String = "Vault.sq:selectAllItems"
  }

  private inner class SelectItemQuery<out T : Any>(
    public val vaultId: String,
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vaultItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vaultItems", listener = listener)
    }

    /**
     * Both placeholders bind in SQL order: vaultId at 0, id at 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -124_302_925,
      sql = """SELECT vaultItems.vaultId, vaultItems.id, vaultItems.version, vaultItems.keyVersion, vaultItems.blob, vaultItems.dirty FROM vaultItems WHERE vaultId = ? AND id = ?""",
      mapper = mapper,
      parameters = 2
    ) {
      bindString(0, vaultId)
      bindString(1, id)
    }

    override fun toString(): String = "Vault.sq:selectItem"
  }

  private inner class SelectDirtyItemsQuery<out T : Any>(
    public val vaultId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vaultItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vaultItems", listener = listener)
    }

    /**
     * The dirty = 1 condition is part of the SQL text, so only vaultId needs binding.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -163_037_778,
      sql = """SELECT vaultItems.vaultId, vaultItems.id, vaultItems.version, vaultItems.keyVersion, vaultItems.blob, vaultItems.dirty FROM vaultItems WHERE vaultId = ? AND dirty = 1""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, vaultId)
    }

    override fun toString(): String = "Vault.sq:selectDirtyItems"
  }

  private inner class SelectVaultStateQuery<out T : Any>(
    public val vaultId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on vaultState, so ensureVaultState, the three UPDATE methods and both wipes trigger
     * a reload, while item writes do not.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("vaultState", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vaultState", listener = listener)
    }

    /**
     * Column order here sets the positions that selectVaultState's mapper reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 163_907_615,
      sql = """SELECT vaultState.vaultId, vaultState.lastVersion, vaultState.stateJson, vaultState.name, vaultState.pairingPending FROM vaultState WHERE vaultId = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, vaultId)
    }

    override fun toString(): String = "Vault.sq:selectVaultState"
  }
}
