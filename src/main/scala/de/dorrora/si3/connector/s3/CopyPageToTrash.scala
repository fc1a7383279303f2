package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

/** Copy a page directory to the trash folder */
case class CopyPageToTrash(id: Int, suffix: String, when: Long) extends Message[Unit] with PageMsg
