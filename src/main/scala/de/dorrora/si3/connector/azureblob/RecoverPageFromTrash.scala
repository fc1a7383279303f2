package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/**
 * Recover a page AzureBlob item from trash (or from local storage)
 * @param pageId id of the Page instance to recover
 * @param pageKeyWithTimeStamp Full key of the (old) version/time of a page
 * @param when When the wished/requested item was lastly modified.
 * @param suffix File extension (suffix) of the item to recover
 * @param isCorrupted In case of corrupted metadata inside the blob storage, additionally copy the blob from
 *                       recoveryArea to DataArea
 * @param isLocal Whether the item is on local disk live in intermediate or trash area
 */
case class RecoverPageFromTrash(pageId: Int,
                                pageKeyWithTimeStamp: String,
                                when: Long,
                                suffix: String,
                                isCorrupted: Boolean = true,
                                isLocal: Boolean) extends Message[Long] with PageMsg
