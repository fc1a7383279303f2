package de.dorrora.si3.toolkit

import java.nio.file.{Files, Path, Paths}

import com.typesafe.config.{Config, ConfigFactory}
import de.dorrora.si3.common.{EventBus, require}
import de.dorrora.si3.connector.api.RepoConfig

/** The config used by the toolkit.
  *
  * @param root the root path of the repository
  */
class ToolkitConfig(val root: Path, val c: Config) extends RepoConfig.TypesafeProvider {
  override def isMigration: Boolean = false

  // events are discarded
  val eventBus: EventBus = new EventBus {
    override final def publish(e: EventBus.Event): Unit = {}
  }
}

object ToolkitConfig {

  def apply(path: String): ToolkitConfig = {
    val p = Paths.get(path)
    // Checked first, so a path that is not a directory is rejected before any config is parsed.
    require(Files.isDirectory(p), s"$path is no directory")
    // Settings are read from last-run.conf in the repository root.
    new ToolkitConfig(p, ConfigFactory.parseFile(p.resolve("last-run.conf").toFile))
  }

}
