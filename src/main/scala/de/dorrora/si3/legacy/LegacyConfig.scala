/*
 * Numeric migration modes: any positive value means migration is on, and 0 ends it.
 */
package de.dorrora.si3.legacy

import de.dorrora.si3.server.actors.ServerConfig

trait LegacyConfig extends ServerConfig:
  def migrationMode: Int
  def isMigration: Boolean = migrationMode > 0
  def newMigrationMode(m: Int): Unit

object LegacyConfig:
  val Init = 1
  val PagesProgress = 2
  val ObjectsProgress = 3
