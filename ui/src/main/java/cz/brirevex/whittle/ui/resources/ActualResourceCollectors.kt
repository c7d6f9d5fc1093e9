/*
 * Gives the Res object one lookup map per resource kind, from resource name to resource. Only the
 * string map gets entries, from a collector function that fills the map passed to it. Every map is
 * created lazily.
 */
@file:OptIn(InternalResourceApi::class)

package cz.brirevex.whittle.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Like the array, plural and font maps, this one is always empty.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  // Declared as Map, so callers get only a read-only view of this mutable instance.
  mutableMapOf<String, DrawableResource>()
}

val Res.allStringResources: Map<String, StringResource> by lazy {
  // Built once on first access from the generated collector (tools/genres.py).
  mutableMapOf<String, StringResource>().also { map ->
    _collectCommonMainString0Resources(map)
  }
}

val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

val Res.allFontResources: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>()
}
