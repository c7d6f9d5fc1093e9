package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/** Požadavek na smazání položky [id]; [baseVersion] je verze, ze které klient vychází. */
@Serializable
data class VaultItemDelete(
    val id: String,
    val baseVersion: Long,
)
