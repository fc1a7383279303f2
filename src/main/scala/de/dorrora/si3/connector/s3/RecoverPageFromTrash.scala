package de.dorrora.si3.connector.s3

/**
 * Recover a page (completely, i.e., all available versions and attachments) from the trash and puts it in folders again
 *
 * @param id         ID of this page
 * @param suffix     Suffix for all keys of this attachment
 * @param isCorrupted Set to true, if this page does not exist in recycle
 */
case class RecoverPageFromTrash(
                                 id: Int,
                                 pageKeyWithTimeStamp: String,
                                 when: Long,
                                 suffix: String,
                                 isCorrupted: Boolean = true,
                                 isLocal: Boolean
                               ) extends MovePageToTrashOrRecover
