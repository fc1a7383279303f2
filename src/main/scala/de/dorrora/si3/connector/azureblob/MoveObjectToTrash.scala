/*
 * Immutable message naming an object to move to trash, with a pair consumer and tracker flag;
 * tmpObjectPath defaults to null rather than None.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class MoveObjectToTrash(id: String,
                             consumer: java.util.function.Consumer[(String, Long)],
                             updateTrackers: Boolean,
                             tmpObjectPath: java.nio.file.Path = null,
                             isRaw: Boolean = false)
  extends Message[Unit] with ObjMsg
