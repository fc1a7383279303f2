/*
 * Reads hashes for a page id, handing them to a consumer.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.Hash

trait PageHashReader {
  def read(pageId: Int, consume: Hash => Unit): Unit
}
