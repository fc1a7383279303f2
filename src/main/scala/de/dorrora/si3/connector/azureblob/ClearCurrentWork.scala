/*
 * A singleton message with no fields that extends Message[Unit], so every use shares the same
 * instance.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case object ClearCurrentWork extends Message[Unit]
