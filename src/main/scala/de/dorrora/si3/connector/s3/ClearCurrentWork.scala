/*
 * Defines a message with no payload whose declared reply type is Unit.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case object ClearCurrentWork                                                          extends Message[Unit]
