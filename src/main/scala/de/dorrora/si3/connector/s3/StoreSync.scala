/*
 * Parameterless singleton message whose reply type is Unit, carrying no value.
 */
package de.dorrora.si3
package connector.s3

import server.actors.Message

case object StoreSync extends Message[Unit]
