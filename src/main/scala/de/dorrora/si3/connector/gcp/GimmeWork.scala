/*
 * A singleton message with no fields, declared as a Message of Unit.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case object GimmeWork extends Message[Unit]
