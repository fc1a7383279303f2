/*
 * Object removal for GCP storage, with its body left unimplemented.
 */
package de.dorrora.si3.connector.gcp.`object`

import de.dorrora.si3.connector.api.obj.ObjectRewriter

class GCPObjectRewriter extends ObjectRewriter {
  override def remove(id: String): Unit = ???
}
