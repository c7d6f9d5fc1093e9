package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File

/**
 * The JVM/desktop driver factory.
 *
 * Opens the on-disk Whittle SQL file (`~/<dataDir>/whittle.db` by default) with the
 * [WhittleDatabase.Schema]. The parameter [dataDirName] is the directory name appended to the
 * user's home directory; it defaults to `.whittle`.
 */
class DatabaseDriverFactory(
    private val dataDirName: String = ".whittle",
) {
    /**
     * Whether the SQL file did not exist yet when [createDriver] was last called.
     */
    var isNewDatabase: Boolean = false
        private set

    fun createDriver(): SqlDriver {
        val dbDir = File(System.getProperty("user.home"), dataDirName)
        dbDir.mkdirs()
        val dbFile = File(dbDir, "whittle.db")
        // Checked before any driver opens the file, because opening a SQLite file creates it and
        // this would then always be false.
        // An empty file holds no schema yet, so it is created like a missing one.
        isNewDatabase = !dbFile.exists() || dbFile.length() == 0L
        // An existing file still reporting `PRAGMA user_version` 0 is marked as version 1
        // before the schema-managed driver opens it.
        if (!isNewDatabase) {
            // Without the backfill, the schema driver would see version 0 and try to create tables
            // that already exist.
            backfillLegacyUserVersion(dbFile)
        }
        return JdbcSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}", schema = WhittleDatabase.Schema)
    }

    /**
     * Set `PRAGMA user_version = 1` on an existing SQL file whose `user_version` is 0. No-op for
     * any file that already has a non-zero `user_version`. Opens its own [JdbcSqliteDriver] and
     * closes it again before [createDriver] opens the schema-managed driver.
     */
    private fun backfillLegacyUserVersion(dbFile: File) {
        val driver = JdbcSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}")
        try {
            val current = driver.executeQuery(
                identifier = null,
                sql = "PRAGMA user_version",
                mapper = { cursor -> QueryResult.Value(if (cursor.next().value == true) cursor.getLong(0) else null) },
                parameters = 0,
            ).value ?: 0L
            if (current == 0L) {
                driver.execute(null, "PRAGMA user_version = 1", 0, null)
            }
        } finally {
            // Closed before the schema driver opens its own connection, so this connection is
            // never left open.
            driver.close()
        }
    }
}
