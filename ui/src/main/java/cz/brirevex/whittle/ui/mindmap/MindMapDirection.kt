package cz.brirevex.whittle.ui.mindmap

/** Direction in which the map grows outward from the centre (→ or ↓). */
enum class MindMapDirection { RIGHT, DOWN }
