/*
 * Defines an immutable message that carries one Int worker field and is typed as Message[Unit].
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class GimmeWork(worker: Int) extends Message[Unit]
