package de.dorrora.si3.connector.disk.chunk

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.connector.api.chunk.BufferedChunkReader
import de.dorrora.si3.connector.api.chunk.ChunkReader.PostReadProcessor
import de.dorrora.si3.connector.api.page.{MaxSingleChunkBodySize, PageBodyChannel, PageStore}

object DiskChunkReader {

  /**
   * The most bytes a body channel reads at once when no length is given: 16 whole chunk bodies.
   */
  lazy val MaxSingleRead: Int = 16 * MaxSingleChunkBodySize

  /**
   * Builds chunk readers over the page bodies the channel factory opens.
   */
  class Factory(pageStore: PageStore, ppp: PostReadProcessor, factory: PageBodyChannel.Factory) {

    /**
     * Each call gives a new reader with its own open page and cache.
     */
    def createBuffered()(logger: Logger): BufferedChunkReader =
      new BufferedChunkReaderImpl(pageStore, ppp, factory, logger)
  }
}
