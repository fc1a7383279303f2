/*
 * Declares a single operation that removes an object by its id.
 */
package de.dorrora.si3.connector.api.obj

trait ObjectRewriter {
  def remove(id: String): Unit
}
