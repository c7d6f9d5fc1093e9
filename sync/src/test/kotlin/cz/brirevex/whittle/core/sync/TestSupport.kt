/*
 * Shared fixtures for the sync tests: a MockEngine-backed HttpClient, a JSON reply helper, a fresh
 * in-memory database and a map-backed SecretStore.
 */
package cz.brirevex.whittle.core.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.auth.SecretStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** HttpClient as the host sets it up (JSON, unknown keys skipped), answering through [handler]. */
fun mockClient(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
    HttpClient(MockEngine(handler)) {
        // Unknown keys are skipped, so replies may carry fields the DTOs lack.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

/**
 * Sets the JSON content type so that ContentNegotiation decodes the reply. The status defaults to
 * 200.
 */
fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf("Content-Type", "application/json"))

fun memoryDatabase(): WhittleDatabase {
    // Each call opens its own in-memory SQLite, so databases never share rows. The schema is
    // created before the driver is wrapped.
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    WhittleDatabase.Schema.create(driver)
    return createWhittleDatabase(driver)
}

class MemorySecretStore : SecretStore {
    /**
     * Public so that tests can inspect what was saved.
     */
    val values = mutableMapOf<String, String>()
    override fun save(key: String, value: String) { values[key] = value }
    override fun read(key: String): String? = values[key]
    override fun delete(key: String) { values.remove(key) }
}
