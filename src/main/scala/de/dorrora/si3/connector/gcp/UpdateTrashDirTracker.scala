/*
 * Fieldless page message answered with a Long; only its type sets it apart.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class UpdateTrashDirTracker() extends Message[Long] with PageMsg
