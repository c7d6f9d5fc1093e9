/*
 * Groups resources under empty nested objects that extension properties attach to, and turns
 * module-relative paths into bytes or a URI under one fixed prefix.
 */
@file:OptIn(InternalResourceApi::class)

package cz.brirevex.whittle.desktop.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
    /**
     * Receiver for drawable properties such as whittle_icon.
     */
    public object drawable
    public object string
    public object array
    public object plurals
    public object font

    
    /**
     * The path is relative to this module's resource folder, for example
     * "drawable/whittle_icon.png".
     */
    public suspend fun readBytes(path: String): ByteArray = 
        readResourceBytes("composeResources/cz.brirevex.whittle.desktop.resources/$path")
    
    /**
     * Uses the same prefix as readBytes, but returns a URI string without suspending.
     */
    public fun getUri(path: String): String = 
        getResourceUri("composeResources/cz.brirevex.whittle.desktop.resources/$path")
}
