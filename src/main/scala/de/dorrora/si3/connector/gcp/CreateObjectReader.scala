/*
 * Defines an actor message carrying an id whose reply is an Option of GCP, so the reply may be
 * empty.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class CreateObjectReader(id: String) extends Message[Option[GCP]] with ObjMsg
