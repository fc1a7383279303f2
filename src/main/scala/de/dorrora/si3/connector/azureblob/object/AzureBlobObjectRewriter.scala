/*
 * Declares the object rewriter for the Azure Blob connector.
 */
package de.dorrora.si3.connector.azureblob.`object`
import de.dorrora.si3.connector.api.obj.ObjectRewriter

class AzureBlobObjectRewriter extends ObjectRewriter {
  override def remove(id: String): Unit = ???
}
