package de.dorrora.si3.dedup

import de.dorrora.si3.connector.api.RepoConfig

/** Settings of the dedup index and of restores. */
trait DedupConfig extends RepoConfig {
  def reindexDisabled: Boolean
  /** how much a full index grows when it is rebuilt */
  def indexSizeMultiplicator: Double
  def restoreBufferingWorkers: Int
  def restoreMaxCachedChunksCount: Int
}

object DedupConfig {
  trait TypesafeProvider extends DedupConfig with RepoConfig.TypesafeProvider {
    override val reindexDisabled: Boolean = c.getBoolean("index.reindexDisabled")
    override val indexSizeMultiplicator: Double = c.getDouble("index.sizeMultiplicator")
    override val restoreBufferingWorkers: Int = c.getInt("restore.bufferingWorkers")
    override val restoreMaxCachedChunksCount: Int = c.getInt("restore.maxCachedChunksCount")
  }
}
