/*
 * Messages that start a backup: an abstract base carrying id, overwrite and raw flags, and a
 * synthetic variant that adds a path.
 */
package de.dorrora.si3.dedup.backup

/***
 * message to start a backup
 */
abstract class StartBackupMessage {
  val id: String
  val overwrite: Boolean
  val raw: Boolean
}

/**
 * Only path and id are required, because overwrite and raw default to false and replSource
 * defaults to None.
 */
case class StartSyntheticBackup(path: String,
                                override val id: String,
                                override val overwrite: Boolean = false,
                                override val raw: Boolean = false,
                                replSource: Option[String] = None) extends StartBackupMessage
