/*
 * Enumerates four mutually exclusive phases; each value is exactly one of them.
 */
package cz.brirevex.whittle.core.sync.vault

/** The state the vault list screen renders on. */
enum class VaultsPhase {
    LOADING,

    SIGNED_OUT,

    OFFLINE,

    READY,
}
