/*
 * Defines an immutable message that wraps a single WorkType value and is typed as Message[Unit].
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class Work(work: WorkType) extends Message[Unit]
