package cz.brirevex.whittle.ui

/**
 * A newly created token together with the MCP server URL to use it with;
 * [mcpUrl] may be null.
 */
class CreatedToken(val token: String, val mcpUrl: String?)
