/*
 * Case class message holding one object id, typed as Message[Option[AzureBlob]] and tagged ObjMsg.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class CreateObjectReader(id:String) extends Message[Option[AzureBlob]] with ObjMsg
