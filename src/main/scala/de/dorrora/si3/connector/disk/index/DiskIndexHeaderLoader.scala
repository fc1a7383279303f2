package de.dorrora.si3.connector.disk.index

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.index.*

import java.nio.file.{ Files, Path, StandardCopyOption }

/**
  * Reads and writes the header at the start of conf.indexFile; the entries follow it (see
  * DiskIndexBackend).
  */
class DiskIndexHeaderLoader(implicit conf: RepoConfig) extends IndexHeader.Loader:

	/**
	  * The old index file moves to `<indexFile>.old` first, so an index still mapped from it keeps
	  * working; a failed move fails with OldIndexMoveFailed. The new file holds only the header
	  * (nothing indexed yet), its entries are added when the backend maps them.
	  */
	def createNew(maxPages: Int): IndexHeader =
		val file = conf.indexFile
		if Files.exists(file) then
			try Files.move(file, oldFile(file), StandardCopyOption.REPLACE_EXISTING)
			catch case t: Throwable => fail(s"Moving old index $file failed", Errors.OldIndexMoveFailed, t)
		val header = IndexHeader(maxPages, conf.pageMaxChunks, 0, 0)
		Files.write(file, header.encode.array)
		logger.info(s"Created index file $file with header $header")
		header

	/**
	  * A missing index file is created with conf.indexMaxPages pages.
	  */
	def load(): IndexHeader =
		val file = conf.indexFile
		if !Files.exists(file) then createNew(conf.indexMaxPages)
		else
			val bytes = new Array[Byte](IndexHeaderSize)
			val in = Files.newInputStream(file)
			try require(in.readNBytes(bytes, 0, IndexHeaderSize) == IndexHeaderSize, s"Index file $file is shorter than its header")
			finally in.close()
			IndexHeader.decode(BBuffer(bytes))

	private def oldFile(file: Path): Path = file.resolveSibling(s"${file.getFileName}.old")
