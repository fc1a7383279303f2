package de.dorrora.si3
package cache

import common.*

import connector.api.RepoConfig

/** Configuration for cache module. */
trait CacheConfig extends RepoConfig:
  /** @return maximum size of the page cache. */
  def maxCachedPagesSize: Long

object CacheConfig:
  /** Typesafe config implementation for [[CacheConfig]]. */
  trait TypesafeProvider extends CacheConfig, RepoConfig.TypesafeProvider:
    /**
     * Parsed by parseSize from a size string. Typesafe config throws if the key is missing.
     */
    val maxCachedPagesSize = c.getString("maxCachedPagesSize").parseSize
