package cz.brirevex.whittle.core.sync.account

// A tier together with its billing cadence.
data class PlanOffer(val tier: PlanTier, val yearly: Boolean)
