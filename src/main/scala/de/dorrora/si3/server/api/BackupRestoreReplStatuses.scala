/*
 * Bundles the backup, restore and replication status lists into one immutable value.
 */
package de.dorrora.si3.server.api

case class BackupRestoreReplStatuses(
  backups  :List[BackupStatus],
  restores :List[RestoreStatus],
  repl     :List[ReplStatus]
)

trait Statuses
