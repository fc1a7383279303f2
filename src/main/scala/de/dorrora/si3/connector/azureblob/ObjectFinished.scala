/*
 * Immutable object-id message with a raw flag defaulting to false; it extends only ObjMsg.
 */
package de.dorrora.si3.connector.azureblob

case class ObjectFinished(id: String, isRaw: Boolean = false) extends ObjMsg
