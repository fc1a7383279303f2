/*
 * A message that carries an id string and expects an optional S3 reply.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class CreateObjectReader(id: String) extends Message[Option[S3]] with ObjMsg
