/*
 * Fieldless page message whose reply is a Long.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class UpdatePagesDirTracker() extends Message[Long] with PageMsg
