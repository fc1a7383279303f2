/*
 * Parameterless page message answered with an optional AzureBlob, possibly none.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class CreatePageContentLoader() extends Message[Option[AzureBlob]] with PageMsg
