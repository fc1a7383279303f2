/*
 * Message carrying a garbage-collection finish timestamp, typed Message[Unit] and mixed in as a
 * PageMsg.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class InitiateVersionCleanerStartAfterGC(gcFinishTimeStamp: Long) extends Message[Unit] with PageMsg
