package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Vrátí MCP resource URL z metadat chráněného zdroje (`/.well-known/.../mcp`).
     */
    suspend fun mcpUrl(): String {
        // Per OAuth protected-resource metadata, the resource path /mcp goes after the well-known
        // segment, not before it.
        val response = httpClient.get("$baseUrl/.well-known/oauth-protected-resource/mcp")
        // Only the resource field is returned; other metadata fields are dropped.
        return response.checked().body<McpResourceMetadata>().resource
    }

    /** Billing info účtu. Vyžaduje Bearer token. */
    suspend fun billing(): BillingInfo {
        val response = httpClient.get("$baseUrl/account/billing") { auth() }
        return response.checked().body()
    }
}
