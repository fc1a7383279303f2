/*
 * Immutable message carrying two flags, typed as a Message of RecoveryStatus.
 */
package de.dorrora.si3.server.actors

import de.dorrora.si3.dedup.repair.Repair.RecoveryStatus

/**
 * Callers may omit auto, which then defaults to false.
 */
case class RecoverInitialPages(stopFsck : Boolean, auto : Boolean = false) extends Message[RecoveryStatus]
