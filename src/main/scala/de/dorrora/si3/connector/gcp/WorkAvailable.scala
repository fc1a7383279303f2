/*
 * A field-less singleton message, also declared as a Message of Unit.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case object WorkAvailable extends Message[Unit]
