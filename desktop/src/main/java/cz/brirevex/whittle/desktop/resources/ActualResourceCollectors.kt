/*
 * Builds name-keyed lookup maps of this module's resources, one map per resource kind, each filled
 * on first access and then reused. The drawable map is filled by _collectMainDrawable0Resources
 * and the string map by _collectMainString0Resources. The string-array, plural and font maps get
 * no entries and stay empty. The opt-in is needed because the collector functions are marked
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package cz.brirevex.whittle.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are bare resource names, so "whittle_icon" maps to Res.drawable.whittle_icon.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
        val map = mutableMapOf<String, DrawableResource>()
        _collectMainDrawable0Resources(map)
        map
    }

public val Res.allStringResources: Map<String, StringResource> by lazy {
        val map = mutableMapOf<String, StringResource>()
        _collectMainString0Resources(map)
        map
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
        val map = mutableMapOf<String, StringArrayResource>()
        
        map
    }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
        val map = mutableMapOf<String, PluralStringResource>()
        
        map
    }

public val Res.allFontResources: Map<String, FontResource> by lazy {
        val map = mutableMapOf<String, FontResource>()
        
        map
    }
