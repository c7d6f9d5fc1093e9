package cz.brirevex.whittle.core.sync.googletasks

import kotlinx.serialization.Serializable

/** Settings-mutation body. */
@Serializable
internal data class UpdateSettingsRequest(
    val deleteAfterImport: Boolean,
)
