package cz.brirevex.whittle.desktop.ui

/**
 * What a cascade decision resolves to for one option row.
 */
internal enum class OptionKind { MOVE, UNASSIGN, CASCADE }
