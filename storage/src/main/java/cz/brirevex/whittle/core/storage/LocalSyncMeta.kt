/*
 * Row model for sync metadata: an entity id, its type and a dirty flag; Adapter converts
 * EntityType to and from a String column.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.ColumnAdapter
import cz.brirevex.whittle.core.model.EntityType

public data class LocalSyncMeta(
  public val entityId: String,
  public val entityType: EntityType,
  public val dirty: Boolean,
) {
  public class Adapter(
    public val entityTypeAdapter: ColumnAdapter<EntityType, String>,
  )
}
