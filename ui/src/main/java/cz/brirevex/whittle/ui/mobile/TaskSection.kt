/*
 * Names the sections that smart filters group tasks under, each tied to a string resource for its
 * heading; the constants' ordinals follow declaration order, from overdue to completed.
 */
package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.section_completed
import cz.brirevex.whittle.ui.resources.section_no_date
import cz.brirevex.whittle.ui.resources.section_overdue
import cz.brirevex.whittle.ui.resources.section_this_week
import cz.brirevex.whittle.ui.resources.section_today
import cz.brirevex.whittle.ui.resources.section_upcoming

import org.jetbrains.compose.resources.StringResource

/**
 * Sections the smart filters group tasks under, each with its display label.
 */
enum class TaskSection(val label: StringResource) {
    OVERDUE(Res.string.section_overdue),
    TODAY(Res.string.section_today),
    THIS_WEEK(Res.string.section_this_week),
    UPCOMING(Res.string.section_upcoming),
    NO_DATE(Res.string.section_no_date),
    /**
     * Declared last, so it has the highest ordinal and comes after every other section in any
     * ordinal-based ordering.
     */
    COMPLETED(Res.string.section_completed),
}
