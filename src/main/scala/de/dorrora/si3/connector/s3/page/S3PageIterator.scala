/*
 * Lists pages and their meta info by joining what the local disk iterator holds with what the
 * actor reports. Each query reads from disk first, sends the disk's page ids or keys to the actor,
 * then joins the reply with the local result. The last-checked-page marker lives only on disk.
 */
package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.PageIterator
import de.dorrora.si3.connector.api.page.PageMetaInfoTrait
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.connector.disk.page.DiskPageIterator
import de.dorrora.si3.connector.s3.{GetPageMetaInfo, GetPagesList, GetPagesMetaInfo}
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef

import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.collection.immutable
import scala.concurrent.duration.Duration

class S3PageIterator(ref: ActorRef, disk: DiskPageIterator) extends PageIterator {
  override def get(maxPage: Int): FixedIterator[Int] = {
    val local = disk.get(maxPage).toList

    val set = immutable.HashSet.from(local)

    // The reply is appended after the disk pages as it is; the list is neither sorted nor
    // deduplicated here, unlike modifiedSince.
    val list = ref.askWithRetries(new GetPagesList(None, maxPage, localPages = set), Duration.Inf, 5)

    val result = local.concat(list)

    FixedIterator.of(result.iterator, result.size)
  }

  override def modifiedSince(tm: Instant) = {
    val (res, failed) = disk.modifiedSince(tm)

    val local = res.toList

    val set = immutable.HashSet.from(local)

    // -1 goes where get sends its page limit, and the failed part of the disk result is returned
    // unchanged.
    val list = ref.askWithRetries(new GetPagesList(Some(tm), -1, localPages = set), Duration.Inf, 5)

    val result = local.concat(list)

    (FixedIterator.of(result.sorted.iterator, result.size), failed)
  }

  override def getLastCheckedPage: Int = disk.getLastCheckedPage

  override def setLastCheckedPage(lastCheckedPage: Int): Unit =
    disk.setLastCheckedPage(lastCheckedPage)

  override def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long]) = {
    val local = disk.getPagesMetaInfo(pagesIndexFilePagesCount)

    val s3 = ref.askWithRetries(
      new GetPagesMetaInfo(None, local.keys.toSet, pagesIndexFilePagesCount),
      Duration.Inf,
      5
    )

    // pages known on both sides are merged; the merged local entries are taken out of `local`
    val merged = s3.map(kv =>
      kv._1 -> (if local.contains(kv._1) then
                  kv._2.merge(local.remove(kv._1).get)
                else kv._2)
    )

    // Must run after merged is built, since only then does local hold just the disk-only pages;
    // e.g. disk {1,2} and actor {2,3} leave {1} to add, giving {1,2,3}.
    TrieMap.from(merged).addAll(local)
  }

  /**
   * A null reply, or a V1 reply whose last two fields are null, falls back to disk; a reply with
   * both pgcMeta and pgMeta set is returned as is, any other has the disk record merged into it.
   */
  override def getPageMetaInfo(id: Int): PageMetaInfoTrait = {
    ref.askWithRetries(GetPageMetaInfo(id), Duration.Inf) match
      case null => disk.getPageMetaInfo(id)
      case PageMetaInfoV1(_, _, null, null) => disk.getPageMetaInfo(id)
      case r =>
        if r.pgcMeta != null && r.pgMeta != null then r
        else r.merge(disk.getPageMetaInfo(id))
  }

  /**
   * Here the disk entry is merged with the actor's, the reverse of getPagesMetaInfo, and s3 loses
   * each shared page as the map runs, so addAll appends only actor-only pages.
   */
  override def getPageMetaInfoByModificationDate(tm: Instant) = {
    val res = disk.getPageMetaInfoByModificationDate(tm)

    val s3 = ref.askWithRetries(new GetPagesMetaInfo(Some(tm), res.keys.toSet), Duration.Inf, 5)

    res.map(kv =>
      if s3.contains(kv._1) then
        kv._1 -> kv._2.merge(s3.remove(kv._1).get)
      else kv
    ).addAll(s3)
  }
}
