package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Serializable content of a single Vault note. `folder`, `tags` and `kind` are optional
 * and fall back to their defaults when absent.
 */
@Serializable
data class VaultNotePayload(
    val title: String,
    val markdown: String,
    val folder: String = "",
    val tags: Set<String> = emptySet(),
    val updatedAt: Instant,
    val kind: String = VaultNote.KIND_NOTE,
)
