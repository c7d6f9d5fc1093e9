/*
 * Declares the platform-neutral contract for saving, reading and deleting small named secret
 * strings.
 */
package cz.brirevex.whittle.core.sync.auth

/** Platform store for small secrets (tokens, keys), keyed by name. */
interface SecretStore {
    fun save(key: String, value: String)

    /** The stored value, or null when none is stored. */
    fun read(key: String): String?

    fun delete(key: String)
}
