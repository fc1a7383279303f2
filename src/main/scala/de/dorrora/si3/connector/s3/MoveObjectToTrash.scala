/*
 * Immutable message whose reply is typed Unit; it mixes in ObjMsg like the other two messages
 * here.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

import java.nio.file.Path
import java.util.function.Consumer

/**
 * tmpObjectPath defaults to null and isRaw to false, so callers may supply only the first three
 * fields.
 */
case class MoveObjectToTrash(id: String,
                             consumer: Consumer[(String, Long)],
                             updateTrackers: Boolean,
                             tmpObjectPath: Path = null,
                             isRaw: Boolean = false)
  extends Message[Unit] with ObjMsg
