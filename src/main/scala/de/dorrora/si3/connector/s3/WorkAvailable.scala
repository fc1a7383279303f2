/*
 * Defines a field-less singleton message typed as Message[Unit]; every use refers to the same
 * instance.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case object WorkAvailable extends Message[Unit]
