/*
 * Page message pairing Azure blob options with reply message m; both are answered with an optional
 * Min status.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.api.AzureBlobOptions
import de.dorrora.si3.server.api.AzureBlobStatus.Min

case class AzureBlobStoreSyncStatusMin(opts: AzureBlobOptions, m : Message[Option[Min]]) extends Message[Option[Min]] with PageMsg
