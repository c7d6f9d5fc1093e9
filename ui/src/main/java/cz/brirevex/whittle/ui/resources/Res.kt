/*
 * Reads resource bytes and URIs under this module's composeResources directory.
 */
package cz.brirevex.whittle.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  /**
   * Both methods put the same package-specific directory in front of the path, so callers pass
   * paths relative to it.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/cz.brirevex.whittle.ui.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/cz.brirevex.whittle.ui.resources/$path")

  object drawable

  object string

  object array

  object plurals

  object font
}
