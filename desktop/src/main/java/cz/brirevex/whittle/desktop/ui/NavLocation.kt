package cz.brirevex.whittle.desktop.ui

/** Místo v navigaci: pohled v liště a otevřená poznámka, mapa či projekt. */
internal data class NavLocation(
    val rail: RailView,
    val notePath: String?,
    val mapPath: String?,
    val projectId: String?,
)
