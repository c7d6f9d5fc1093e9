/*
 * Holds one project row, converted to Project by toProject.
 */
package cz.brirevex.whittle.core.storage

public data class Projects(
  public val id: String,
  public val name: String,
  public val notePath: String?,
  public val color: String?,
)
