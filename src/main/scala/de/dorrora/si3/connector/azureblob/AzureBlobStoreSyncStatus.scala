package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.api.AzureBlobOptions
import de.dorrora.si3.server.api.AzureBlobStatus

/**
 * Wraps the status request m, which the pages actor answers with the store's status.
 */
case class AzureBlobStoreSyncStatus(opts: AzureBlobOptions, m : Message[AzureBlobStatus]) extends Message[AzureBlobStatus] with PageMsg
