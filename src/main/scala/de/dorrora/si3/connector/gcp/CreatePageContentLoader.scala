/*
 * Page message with no fields whose reply type is Option[GCP].
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class CreatePageContentLoader() extends Message[Option[GCP]] with PageMsg
