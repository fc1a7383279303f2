package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/**
 * Create a page body reader.
 * @param id id of the page
 * @param key key used to access the page's data
 */
case class CreatePageBodyReader(id: Int, key: String = "") extends Message[Option[(AzureBlob, Long)]] with PageMsg
