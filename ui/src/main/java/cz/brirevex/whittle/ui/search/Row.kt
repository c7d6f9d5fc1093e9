package cz.brirevex.whittle.ui.search

/** One typed row of the flat result list: a group header, a hit, or an overflow row. */
internal sealed interface Row {
    data class Header(val kind: SearchKind) : Row
    /**
     * index is part of equality, so two equal hits stay distinct rows.
     */
    data class Hit(val hit: SearchHit, val index: Int) : Row

    /** "+N more" overflow row. */
    data class More(val count: Int) : Row
}
