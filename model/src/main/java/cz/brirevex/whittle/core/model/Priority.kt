/*
 * Defines three priority levels, whose declaration order gives ordinals from LOW to HIGH.
 */
package cz.brirevex.whittle.core.model

enum class Priority { LOW, MEDIUM, HIGH }
