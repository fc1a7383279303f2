/*
 * Two maintenance tools rewrite one page's chunk list on disk: Remove drops the chosen chunks, and
 * Break deliberately corrupts their metadata. Each run parses the chunk-id string into a set and
 * builds a fresh Context from the config. It then loads the page through the context's loader,
 * maps or filters its chunks, and writes the result back with modifier.update using rewriteContent
 * = true.
 */
package de.dorrora.si3.toolkit.page

import java.nio.file.Files

import scala.concurrent.ExecutionContext

import de.dorrora.si3.LoadEncryptionFactory
import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.SetMut
import de.dorrora.si3.common.fail
import de.dorrora.si3.common.util.Output
import de.dorrora.si3.connector.api.obj.ObjectLock
import de.dorrora.si3.connector.api.obj.ObjectsTrack
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.disk.page.DiskPageAppenders
import de.dorrora.si3.connector.disk.page.DiskPageBodyChannel
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.connector.disk.page.DiskPageModifier
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import de.dorrora.si3.toolkit.Tool
import de.dorrora.si3.toolkit.ToolkitConfig

object PageModifying {

  /**
   * The chunk string is parsed on construction, so a malformed id string fails before any page is
   * loaded or written.
   */
  private class Context(strChunks: String)(implicit conf: ToolkitConfig) {
    val chunks   = parseChunks(strChunks)
    val loader   = new DiskPageContentLoader()
    val encrypt  = LoadEncryptionFactory(conf)
    // built as DiskConnectorContainer builds it; update gets no post read processor, so the
    // chunks are copied unchecked, broken ones as well
    val modifier = new DiskPageModifier(loader, new DiskPageAppenders.Factory(encrypt.currentPassHash),
      new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock), new DiskPageBodyChannel.Factory(), encrypt, new PageTrack)(conf, ExecutionContext.global)
  }

  class Remove(pageId:Int,strChunks:String) extends Tool.Runnable {
    override def apply(out:Output)(implicit conf: ToolkitConfig): Unit = {
      val ctx = new Context(strChunks)
      // The file check runs first; a missing page only prints a message and nothing is written.
      if(Files.exists(conf.pageContentPath(pageId))) {
        val page = ctx.loader.load(pageId)
        // Ids in the set that no chunk on the page carries are ignored.
        val keep = page.chunks.filterNot { c => ctx.chunks.contains(c.id) }
        out(s"REMOVING ${page.length - keep.size} CHUNKS")
        ctx.modifier.update(pageId, keep, null, null, rewriteContent = true)
        out(s"KEPT ${keep.length} CHUNKS:")
      } else {
        out(s"PAGE NOT FOUND: ${pageId}")
      }
    }
  }

  /**
   * Only chunks whose id is in the set are altered. Each one takes the next flag in page order, so
   * flags "h,o" over three selected chunks give h, o, h.
   */
  class Break(pageId: Int, strChunks:String, strFlags:Option[String]) extends Tool.Runnable {
    override def apply(out:Output)(implicit conf: ToolkitConfig): Unit = {
      val ctx = new Context(strChunks)

      val (flagsView,flags) = parseFlags(strFlags)

      val page = ctx.loader.load(pageId)

      // This count is the size of the requested id set, not the number of matching chunks on the
      // page.
      out(s"BREAKING ${ctx.chunks.size} CHUNK WITH FLAGS: ${flagsView}")
      val updated = page.chunks.map { c =>
        if(!ctx.chunks.contains(c.id))
          c
        else {
          // A flag other than h, b, o or i throws a MatchError.
          flags.next match {
            case "h" =>
              // Every hash byte goes up by one, and toByte wraps 127 to -128.
              val newHash = Hash(c.hash.array.map(b => (b+1).toByte))
              out(s" - ${c.id}:${c.hash} NEW HASH -> ${newHash}")
              c.copy(newHash = newHash)
            case "b" =>
              // For example, 100 bytes in data become 90.
              val newBytes = c.bytesInData - 10
              out(s" - ${c.id}:${c.hash} NEW BYTES IN DATA -> ${newBytes}")
              c.copy(newBytesInData = newBytes)
            case "o" =>
              val newOffset = c.offset + 2
              out(s" - ${c.id}:${c.hash} NEW OFFSET -> ${newOffset}")
              c.copy(newOffset = newOffset)
            case "i" =>
              val newId = c.id + 1
              out(s" - ${c.id}:${c.hash} NEW ID -> ${newId}")
              // The id is raised by one and narrowed to a Short, so 5 becomes 6.
              c.copy(newId = newId.toShort)
          }
        }
      }

      ctx.modifier.update(pageId, updated, null, null, rewriteContent = true)

      out("DONE")
    }

    // returns a printable view of the flags and an iterator cycling through them endlessly
    private def parseFlags(o: Option[String]): (String, Iterator[String]) = {
      // With no flags given, all four are used in the order h, b, o, i.
      val _flags = o.map(_.split(',').toList).filter(_.nonEmpty).getOrElse(List("h","b","o","i"))
      var _iter = _flags.iterator
      _flags.mkString("[",",","]") -> new Iterator[String] {
        override def hasNext: Boolean = true
        override def next(): String = {
          if(_iter.hasNext) {
            _iter.next
          } else {
            // When the list runs out, the iterator restarts from the first flag, so next never
            // ends.
            _iter = _flags.iterator
            _iter.next
          }
        }
      }
    }
  }

  // parses chunk ids and inclusive ranges, e.g. "1,4-6"
  private def parseChunks(input:String):Set[Int] = {
    val set = SetMut.empty[Int]
    input
      .split(',')
      .map { x => 
        // A part that is not an integer throws NumberFormatException from toInt.
        x.split('-').map(_.toInt)
      }
      .foreach { a =>
        if(a.length == 1) {
          set.add(a(0))
        } else if(a.length == 2) {
          // The range is inclusive, and a reversed range such as "6-4" adds nothing.
          for(x <- a(0) to a(1))
            set.add(x)
        } else fail(s"Cannot parse: '${a.mkString("-")}'")
      }
    // Ids repeated in the input collapse into one entry in the returned set.
    set.toSet
  }
}
