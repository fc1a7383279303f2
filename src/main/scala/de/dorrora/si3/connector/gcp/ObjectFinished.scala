/*
 * Immutable message carrying an object id, with the raw flag false unless set.
 */
package de.dorrora.si3.connector.gcp

case class ObjectFinished(id: String, isRaw: Boolean = false) extends ObjMsg
