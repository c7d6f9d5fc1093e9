package cz.brirevex.whittle.core.sync.vault

/** Where the Vault feature currently sits in its lifecycle. */
enum class VaultPhase {
    /**
     * Reordering these constants changes their ordinals and `compareTo` results.
     */
    LOADING,
    SIGNED_OUT,
    NO_PLAN,
    NOT_SET_UP,
    OFFLINE,
    LOCKED,
    UNLOCKED,
}
