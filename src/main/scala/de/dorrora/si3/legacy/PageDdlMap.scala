package de.dorrora.si3.legacy

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

/**
 * The migration file: one page id a line, blank lines ignored. The queue keeps the file's order.
 */
class PageDdlMap(path: Path):
  val queue: Vector[Int] = Files.readAllLines(path).asScala.map(_.trim).filter(_.nonEmpty).map(_.toInt).toVector

  /** 0 for an empty file */
  val maxPageId: Int = queue.maxOption.getOrElse(0)
