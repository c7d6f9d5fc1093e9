package cz.brirevex.whittle.desktop.ui

/**
 * A named holder for the body and the tags the fields currently hold.
 */
internal data class NoteDraft(val body: String, val tags: Set<String>)
