/*
 * Singleton message with a Unit answer; it does not mix in PageMsg.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case object StoreSync extends Message[Unit]
