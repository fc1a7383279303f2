package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

import java.nio.file.Path
import java.util.function.Consumer

//!\\ consumer.accept() takes a single (String, Long) tuple
case class MoveObjectToTrash(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, tmpObjectPath: Path = null, isRaw: Boolean = false) extends Message[Unit] with ObjMsg
