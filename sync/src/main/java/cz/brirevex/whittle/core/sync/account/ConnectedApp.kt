package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/**
 * One OAuth-linked app or personal-access token. [kind] is `"oauth"` or
 * `"token"`; compare against [ConnectedAppKinds].
 */
@Serializable
data class ConnectedApp(
    val id: String,
    val kind: String,
    val name: String? = null,
    val last4: String? = null,
    val createdAt: String,
    val lastUsedAt: String? = null,
)
