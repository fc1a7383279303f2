package de.dorrora.si3
package cache

import common._
import connector.api.page._

import com.github.benmanes.caffeine.cache.{AsyncCacheLoader, AsyncLoadingCache, Caffeine}

import java.util.concurrent.{CompletableFuture => CF}
import java.util.concurrent.atomic.AtomicInteger
import java.time.Duration
import scala.concurrent.Future

/** [[PageStore]] implementation using an async Caffeine cache. */
class AsyncPageStore(
  cache:                 AsyncLoadingCache[Integer, PageContent],
  pageTrack:             PageTrack,
  pageCorruptionsStore:  PageCorruptionsStore,
  pageLock:              PageLock,
  loader:                PageContentLoader,
) extends PageStore:
  /** The currently shared page. */
  private val sharedPage = AtomicInteger(0)

  /** @inheritdoc */
  def find(id: Int): Option[PageContent] =
    // Blocks until the load completes. A page the loader does not have completes with null, which
    // becomes None here.
    Option(cache.get(id).get())

  /** @inheritdoc */
  def get(id: Int): PageContent =
    getAsync(id).get()

  /** @inheritdoc */
  def getAsync(id: Int): CF[PageContent] =
    // Any load error is passed to fail with Errors.PageNotFound and the page id as text. A missing
    // page still completes with null, not an error.
    cache.get(id).handle{ case (res, err) =>
      if err != null then fail(id.toString, Errors.PageNotFound)
      else res
    }

  /** @inheritdoc */
  def getAsyncPageNoCached(id: Int): Future[PageContent] =
    loader.getFuturePageContent(pageLock.waitForPage(id))

  /** @inheritdoc */
  def contains(id: Int): Boolean =
    get(id) != null

  /** @inheritdoc */
  def update(id: Int): Unit =
    // Caffeine reloads in the background and keeps serving the old value until the reload
    // completes.
    cache.synchronous.refresh(id)

  /** @inheritdoc */
  def clear(id: Int): Unit =
    cache.synchronous.invalidate(id)

  /** @inheritdoc */
  def getSharedPage: Int =
    sharedPage.get

  /** @inheritdoc */
  def updateSharedPage(pageId: Int): Unit =
    sharedPage.set(pageId)

  /** @inheritdoc */
  def forceUpdate(id: Int): Unit =
    // Invalidating first makes the following get start a fresh load rather than return the cached
    // entry. The new load is not awaited.
    clear(id)
    cache.get(id)

  /** @inheritdoc */
  def getPageTrackerHolders: List[String] =
    pageTrack.getTrackHolders

  /** @inheritdoc */
  def getCorruptedPagesList: List[Int] =
    pageCorruptionsStore.pages().toList

/** Static methods to create an [[AsyncPageStore]]. */
object AsyncPageStore:
  /** Returns an async cache loader fetching from source. Completes with `null` if the page does not exist. */
  def cacheLoader(
    loader: PageContentLoader,
    pageLock: PageLock
  ): AsyncCacheLoader[Integer, PageContent] =
    (key, _) =>
      // waitForPage is called only for pages the loader has, before their content is requested.
      if loader.hasPage(key) then
        loader.getCompletableFuturePageContent(pageLock.waitForPage(key))
      else
        CF.completedFuture(null)

  /** Returns a new [[AsyncPageStore]]. */
  def apply(
    loader: PageContentLoader,
    pageTrack: PageTrack,
    pageCorruptionsStore: PageCorruptionsStore,
    pageLock: PageLock,
  )(implicit conf: CacheConfig): AsyncPageStore =
    // The cache holds pages up to the configured size, each weighed by the size of its content
    // file and expiring 60 minutes after it was loaded or refreshed.
    val cache = Caffeine.newBuilder
      .initialCapacity(100)
      .maximumWeight(conf.maxCachedPagesSize)
      .weigher[Integer, PageContent]((_, page) => pageContentSizeOf(page.chunks.size))
      .expireAfterWrite(Duration.ofMinutes(60))
      .buildAsync(cacheLoader(loader, pageLock))

    Logging.newLogger("ASYNC_CACHE").info(s"Pages cache size: ${conf.maxCachedPagesSize.humanSize}")

    new AsyncPageStore(cache, pageTrack, pageCorruptionsStore, pageLock, loader)
