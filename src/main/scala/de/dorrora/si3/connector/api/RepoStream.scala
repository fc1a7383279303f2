/*
 * Defines a sink that takes repository change events through commit, plus the events for created,
 * modified and deleted pages (Int ids) and objects (String ids).
 */
package de.dorrora.si3.connector.api

import de.dorrora.si3.connector.api.RepoStream.EventMessage

trait RepoStream {
  def commit(m: EventMessage): Unit
}

object RepoStream {
  trait EventMessage
  case class PageDeleted(id: Int) extends EventMessage
  case class PageModified(id: Int, rate: Int) extends EventMessage
  case class PageCreated(id: Int) extends EventMessage
  case class ObjectCreated(id: String) extends EventMessage
  case class ObjectModified(id: String) extends EventMessage
  case class ObjectDeleted(id: String) extends EventMessage
}
