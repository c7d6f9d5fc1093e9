package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

// Where the current plan came from.
@Serializable
enum class PlanSource {
  /**
   * Serialized by constant name, so renaming an entry changes the stored value.
   */
  TRIAL, BETA, PADDLE, PLAY, MANUAL;
}
