/*
 * Declares the module's single drawable, whittle_icon, as a DrawableResource that is created
 * lazily and has one unqualified PNG item. It also adds that resource, under its name, to a map
 * the caller passes in, which the aggregate drawable lookup uses.
 */
@file:OptIn(InternalResourceApi::class)

package cz.brirevex.whittle.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root that every resource path in this module starts with, followed by the drawable/ subfolder.
 */
private const val MD: String = "composeResources/cz.brirevex.whittle.desktop.resources/"

@ResourceContentHash(hash = 1882821979)
internal val Res.drawable.whittle_icon: DrawableResource by lazy {
    DrawableResource(
      id = "drawable:whittle_icon",
      items = setOf(
        ResourceItem(
          qualifiers = setOf(),
          path = "${MD}drawable/whittle_icon.png",
          offset = -1,
          size = -1,
        ),
      )
    )
  }

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key leaves out the "drawable:" prefix that the resource id carries.
  map.put("whittle_icon", Res.drawable.whittle_icon)
}
