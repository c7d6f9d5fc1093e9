package cz.brirevex.whittle.core.sync.client

/**
 * Identita klienta, posilana serveru v hlavicce `X-Whittle-Client` ve tvaru `<platforma>/<verze>/<kanal>`.
 */
data class ClientInfo(
    val platform: String,
    val version: String,
    val channel: String,
) {
    /**
     * For example "desktop", "2.1", "beta" gives "desktop/2.1/beta".
     */
    val header: String get() = "$platform/$version/$channel"

    companion object {
        /** Parsuje hlavicku/identitu klienta; neznamy nebo neuplny tvar -> null. */
        fun parse(value: String?): ClientInfo? {
            value ?: return null
            val parts = value.trim().split('/')
            // A field containing '/' adds segments, so it cannot round-trip through header.
            if (parts.size != 3 || parts.any { it.isBlank() }) return null
            return ClientInfo(parts[0].trim(), parts[1].trim(), parts[2].trim())
        }
    }
}
