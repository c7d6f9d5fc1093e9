package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.tab_notes
import cz.brirevex.whittle.ui.resources.tab_projects
import cz.brirevex.whittle.ui.resources.tab_tasks
import cz.brirevex.whittle.ui.resources.vault_list_title
import org.jetbrains.compose.resources.StringResource

/**
 * Tabs of the mobile root screen.
 *
 * @property label String resource for the tab label.
 */
enum class MobileTab(
    val label: StringResource,
) {
    /**
     * Ordinal follows declaration order, so reordering entries changes their ordinal and their
     * position in entries.
     */
    TASKS(Res.string.tab_tasks),
    NOTES(Res.string.tab_notes),
    PROJECTS(Res.string.tab_projects),
    /**
     * This label comes from vault_list_title, not from a tab_ resource.
     */
    VAULT(Res.string.vault_list_title),
}
