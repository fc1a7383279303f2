package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.ObjectRewriter
import de.dorrora.si3.connector.api.utils.TrashService

import java.nio.file.Files

/**
 * Removes an object by moving it to the trash; an id found only among the raw objects is moved
 * as a raw object.
 */
class DiskObjectRewriter(trash: TrashService)(implicit conf: RepoConfig) extends ObjectRewriter {
  override def remove(id: String): Unit = {
    val isRaw = !Files.exists(conf.objectPath(id)) && Files.exists(conf.rawObjectPath(id))
    trash.removeObject(id, (_: (String, Long)) => (), isRaw = isRaw)
  }
}
