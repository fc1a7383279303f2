/*
 * A singleton message with no fields that extends Message[Unit], so every use shares one instance.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case object NoWorkAvailable extends Message[Unit]
