/*
 * Defines a singleton message with no fields, typed as Message[Unit], which is matched as one
 * shared instance.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case object NoWorkAvailable extends Message[Unit]
