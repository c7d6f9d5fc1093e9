package cz.brirevex.whittle.core.storage

/**
 * Pairs a numeric id with a list kept as a JSON string.
 */
data class VaultList(val id: Long, val listJson: String)
