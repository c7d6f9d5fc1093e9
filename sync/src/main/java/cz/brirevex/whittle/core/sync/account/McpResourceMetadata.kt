package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/** Just the field the MCP flow needs from the protected-resource metadata. */
@Serializable
data class McpResourceMetadata(val resource: String)
