/*
 * Prints each entry name in the object directory; Using.resource closes the listing stream.
 */
package de.dorrora.si3.toolkit.obj

import java.nio.file.*

import scala.util.Using

import de.dorrora.si3.common.util.*
import de.dorrora.si3.toolkit.*

object ObjectList extends Tool.Runnable {

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    Using.resource(Files.list(conf.objectDir))(_.forEach(p =>
      out(p.getFileName.toString)
    ))
  }
}
