/*
 * Holds one stored note: its raw markdown, title, frontmatter map, tags, linked task ids, optional
 * project id and update time.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Notes(
  val path: String,
  val title: String,
  val frontmatter: Map<String, String>,
  val rawMarkdown: String,
  val tags: Set<String>,
  val linkedTaskIds: Set<String>,
  val projectId: String?,
  val updatedAt: Instant,
) {
  /**
   * Supplies the converters between the map, set and Instant fields and their String column form.
   */
  class Adapter(
    public val frontmatterAdapter: ColumnAdapter<Map<String, String>, String>,
    public val tagsAdapter: ColumnAdapter<Set<String>, String>,
    public val linkedTaskIdsAdapter: ColumnAdapter<Set<String>, String>,
    public val updatedAtAdapter: ColumnAdapter<Instant, String>,
  )
}
