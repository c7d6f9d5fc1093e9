/*
 * Serializable project record; its null-defaulted fields may be absent when decoded.
 */
package cz.brirevex.whittle.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String,
    val name: String,
    val notePath: String? = null,
    val color: String? = null
)
