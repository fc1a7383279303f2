/*
 * Reports the chunk layout of one page. It prints the page's pass hash and chunk count, then reads
 * each chunk's header and flags from the page body file at the chunk's offset. For each chunk it
 * prints whether the chunk is raw or compressed, with its data size and its size on the page. Both
 * sizes are summed and printed next to the content and body file sizes.
 */
package de.dorrora.si3.toolkit.page

import de.dorrora.si3.toolkit.ToolkitConfig
import de.dorrora.si3.common.*
import de.dorrora.si3.common.util.Output
import de.dorrora.si3.connector.api.compress.EmptyCompression
import de.dorrora.si3.connector.api.page.{PageBodyHeaderAndFlagsSize, PageBodyReader}
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.toolkit.Tool

import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}

class PageContentScan(pageId: Int) extends Tool.Runnable:
  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit =
    val loader = DiskPageContentLoader()
    if !loader.hasPage(pageId) then
      out(s"PAGE $pageId IS MISSING")
      return

    val page = loader.load(pageId)

    out(s"PAGE                    $pageId:")
    // Prints Hash.Zero when the page has no pass hash.
    out(s"PASS HASH:              ${page.passHash.getOrElse(Hash.Zero)}")
    out(s"CHUNKS:                 ${page.length}")

    var inData, onPage = 0L

    val cn = FileChannel.open(conf.pageBodyPath(pageId), StandardOpenOption.READ)
    try
      val size = cn.size()
      page.chunks.foreach { c =>
        // Reads only PageBodyHeaderAndFlagsSize bytes at the chunk's offset. The body file size is
        // passed so the reader knows the file bounds.
        val b = BBuffer.apply(PageBodyHeaderAndFlagsSize).read(cn, c.offset)
        val reader = new PageBodyReader(pageId, b, c.offset, size)
        // prepareFlags is called on the chunk before flags is read for it.
        reader.prepareFlags(c)
        val flags = reader.flags(c)

        // Chunks with EmptyCompression are shown as RAW; every other compression is shown as COMP.
        val tpe = if flags.compression == EmptyCompression then "RAW" else "COMP"
        out(
          s"  - $tpe: ${c.id},${c.hash},data=${c.bytesInData},page=${flags.bytesOnPage(c.bytesInData)}"
        )
        inData += c.bytesInData
        // For compressed chunks the on-page size can differ from bytesInData, so the two totals
        // are kept apart.
        onPage += flags.bytesOnPage(c.bytesInData)
      }

      out(s"CONTENT FILE SIZE:      ${Files.size(conf.pageContentPath(pageId)).humanSize}")
      out(s"BODY FILE SIZE:         ${Files.size(conf.pageBodyPath(pageId)).humanSize}")
      out(s"RAW DATA TOTAL SIZE:    ${inData.humanSize}")
      out(s"CHUNKS BODY TOTAL SIZE: ${onPage.humanSize}")

    finally cn.close()
