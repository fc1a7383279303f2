package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.api.AzureBlobOptions
import de.dorrora.si3.server.api.AzureBlobStatus

/**
 * T only fixes the wrapped message's type; this message's own type stays AzureBlobStatus whatever
 * m is.
 */
case class AzureBlobStoreSyncStatus[T](opts: AzureBlobOptions, m : Message[T]) extends Message[AzureBlobStatus] with PageMsg
