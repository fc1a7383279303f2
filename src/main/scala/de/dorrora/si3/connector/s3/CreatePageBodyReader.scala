package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

/**
 * Read the body of this page
 *
 * @param id ID of this page
 * @param key S3 key of this page, if given
 */
case class CreatePageBodyReader (id: Int, key: String = "") extends Message[Option[(S3, Long)]] with PageMsg
