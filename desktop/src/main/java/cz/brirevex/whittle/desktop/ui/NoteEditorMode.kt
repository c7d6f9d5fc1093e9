package cz.brirevex.whittle.desktop.ui

/**
 * The note pane's two modes.
 */
enum class NoteEditorMode {
  /**
   * Reordering these entries changes their ordinals and how they compare.
   */
  READING,
  EDITING
}
