/*
 * One noteLinks row: a source note path and a linked target title.
 */
package cz.brirevex.whittle.core.storage

public data class NoteLinks(
  public val sourcePath: String,
  public val targetTitleNormalized: String,
  public val targetTitleRaw: String,
)
