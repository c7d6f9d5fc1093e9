/*
 * Declares three constants, MOVE, UNASSIGN and CASCADE, with no behaviour attached.
 */
package cz.brirevex.whittle.ui.mobile

enum class DeleteOption {
    MOVE, UNASSIGN, CASCADE
}
