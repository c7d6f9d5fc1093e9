package cz.brirevex.whittle.core.sync.account

/** Store in-app purchase adapter. */
interface StorePurchases {
    /** Display prices for each plan offer. */
    suspend fun prices(): Map<PlanOffer, String>

    /** Purchases [offer] and returns the result. */
    suspend fun buy(offer: PlanOffer): PurchaseResult
}
