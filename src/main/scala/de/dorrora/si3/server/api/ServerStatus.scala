package de.dorrora.si3.server.api

import de.dorrora.si3.common.SetMut

/** What the server reports of itself. */
trait ServerStatus

object ServerStatus {
  /** The status found at start: the repository, the build, the JVM and the updates the repository needs. */
  case class Initial(status: String,
                     startup: Long,
                     label: String,
                     uuid: String,
                     version: String,
                     javaInfo: String,
                     osInfo: String,
                     root: String,
                     args: List[String],
                     updates: SetMut[String]) extends ServerStatus
}
