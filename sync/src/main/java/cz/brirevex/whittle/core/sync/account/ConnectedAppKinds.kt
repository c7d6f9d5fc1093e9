/*
 * Holds the fixed strings that ConnectedApp.kind values are compared against.
 */
package cz.brirevex.whittle.core.sync.account

/**
 * Known [ConnectedApp.kind] values.
 */
object ConnectedAppKinds {
    const val OAUTH = "oauth"
    const val TOKEN = "token"
}
