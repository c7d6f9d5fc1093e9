package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.filter_no_date
import cz.brirevex.whittle.ui.resources.filter_no_date_short
import cz.brirevex.whittle.ui.resources.filter_today
import cz.brirevex.whittle.ui.resources.filter_upcoming
import cz.brirevex.whittle.ui.resources.filter_upcoming_short
import cz.brirevex.whittle.ui.resources.filter_week

import org.jetbrains.compose.resources.StringResource

/**
 * Smart-filter chips on the mobile Tasks screen. [tabLabel] defaults to [label] when no shorter
 * variant is given.
 *
 * Pairs with [TasksViewState.filter].
 */
enum class TaskSmartFilter(val label: StringResource, val tabLabel: StringResource = label) {
    /**
     * TODAY and WEEK give no short variant, so their tabLabel is the same as label.
     */
    TODAY(Res.string.filter_today),
    WEEK(Res.string.filter_week),
    /**
     * Tabs show the short string, while label keeps the full text.
     */
    UPCOMING(Res.string.filter_upcoming, tabLabel = Res.string.filter_upcoming_short),
    NO_DATE(Res.string.filter_no_date, tabLabel = Res.string.filter_no_date_short),
}
