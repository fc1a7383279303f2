package de.dorrora.si3.common

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration

/** Settings rooted in a folder. */
trait Config {
  def root: Path

  /** Checks the settings and creates what they need; returns itself. */
  def prepare(): this.type = this
}

object Config {
  type TypesafeConf = com.typesafe.config.Config

  /** Settings read from a typesafe config. */
  trait TypesafeProvider {
    def c: TypesafeConf

    implicit class RichConfig(val conf: TypesafeConf) {
      /** the path at key, resolved from root */
      def getPath(key: String, root: Path): Path = root.resolve(conf.getString(key))

      def getShort(key: String): Short = conf.getInt(key).toShort

      def getStringOpt(key: String): Option[String] = if (conf.hasPath(key)) Some(conf.getString(key)) else None

      def getIntOpt(key: String): Option[Int] = if (conf.hasPath(key)) Some(conf.getInt(key)) else None

      def getFinDuration(key: String): FiniteDuration =
        FiniteDuration(conf.getDuration(key).toNanos, TimeUnit.NANOSECONDS).toCoarsest

      def getFinDurationOpt(key: String): Option[FiniteDuration] =
        if (conf.hasPath(key)) Some(getFinDuration(key)) else None
    }
  }
}
