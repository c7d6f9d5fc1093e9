package cz.brirevex.whittle.ui.mindmap

/**
 * Persisted zoom + pan of one map.
 */
data class MapViewState(
    val zoom: Float,
    val panX: Float,
    val panY: Float,
)
