/*
 * Page message holding one updateTrackers flag, false by default, and typed on List[String].
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class CalculateTrashPagesDir(updateTrackers: Boolean = false) extends Message[List[String]] with PageMsg
