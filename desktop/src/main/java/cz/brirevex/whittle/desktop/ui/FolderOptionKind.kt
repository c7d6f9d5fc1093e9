/*
 * Plain enum with just two values, MOVE and CASCADE, carrying no data.
 */
package cz.brirevex.whittle.desktop.ui

internal enum class FolderOptionKind { MOVE, CASCADE }
