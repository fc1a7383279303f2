/*
 * Combines page lists and page metadata from a local disk iterator with answers from an actor.
 * Each query runs on disk first, sends the disk's ids along in the actor request, and then joins
 * both results. The asks use Duration.Inf, so they wait with no time limit. Metadata for a page
 * known on both sides is merged into one entry, and the last-checked-page marker is kept only on
 * disk.
 */
package de.dorrora.si3.connector.gcp.page

import java.time.Instant

import scala.collection.concurrent.TrieMap
import scala.collection.immutable.HashSet
import scala.collection.mutable
import scala.concurrent.duration.Duration

import org.apache.pekko.actor.ActorRef

import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.PageIterator
import de.dorrora.si3.connector.api.page.PageMetaInfoTrait
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.connector.disk.page.DiskPageIterator
import de.dorrora.si3.connector.gcp.GetPageMetaInfo
import de.dorrora.si3.connector.gcp.GetPagesList
import de.dorrora.si3.connector.gcp.GetPagesMetaInfo
import de.dorrora.si3.server.actors.RichActorRefs

class GCPPageIterator(ref: ActorRef, disk: DiskPageIterator) extends PageIterator {
  override def get(maxPage: Int): FixedIterator[Int] = {
    val local = disk.get(maxPage).toList
    val set = HashSet.from(local)
    // The local ids travel with the request. The remote list is appended after the local one, so 3
    // local ids and 2 remote ids give an iterator of size 5.
    val list = RichActorRefs(ref).askWithRetries[List[Int]](GetPagesList(None, maxPage, set), Duration.Inf)
    val result = local.concat(list)
    FixedIterator.of(result.iterator, result.size)
  }

  override def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.HashSet[Int]) = {
    val (res, failed) = disk.modifiedSince(tm)
    val local = res.toList
    val set = HashSet.from(local)
    // -1 is sent where get sends maxPage. The failed set comes only from the disk scan.
    val list = RichActorRefs(ref).askWithRetries[List[Int]](GetPagesList(Some(tm), -1, set), Duration.Inf)
    var result = local.concat(list)
    (FixedIterator.of(result.iterator, result.size), failed)
  }

  override def getLastCheckedPage: Int = {
    disk.getLastCheckedPage
  }

  override def setLastCheckedPage(lastCheckedPage: Int): Unit = {
    disk.setLastCheckedPage(lastCheckedPage)
  }

  override def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long]): TrieMap[Int, PageMetaInfoTrait] = {
    val local = disk.getPagesMetaInfo(pagesIndexFilePagesCount)
    // local is changed below as matched ids are removed from it, so this call consumes the map the
    // disk iterator returned.
    val remote = RichActorRefs(ref).askWithRetries[mutable.Map[Int, PageMetaInfoV1]](GetPagesMetaInfo(None, local.keys.toSet), Duration.Inf)

    // Here the remote entry receives the merge, with the disk entry as argument, the reverse of
    // the order used by date. Matched ids leave local, so the final addAll adds only disk-only
    // pages.
    val merged = remote.map(x => x._1 -> {
      if (local.contains(x._1)) {
        x._2.merge(local.remove(x._1).get)
      } else {
        x._2
      }
    })

    TrieMap.from(merged).addAll(local)
  }

  override def getPageMetaInfo(id: Int): PageMetaInfoTrait = {
    // With nothing on disk, only the actor is asked. A disk entry missing pgcMeta or pgMeta is
    // completed by merging the remote entry into it. A complete disk entry never contacts the
    // actor.
    disk.getPageMetaInfo(id) match {
      case null => RichActorRefs(ref).askWithRetries[PageMetaInfoV1](GetPageMetaInfo(id), Duration.Inf)
      case v if v.pgcMeta == null || v.pgMeta == null => v.merge(RichActorRefs(ref).askWithRetries[PageMetaInfoV1](GetPageMetaInfo(id), Duration.Inf))
      case v => v
    }
  }

  override def getPageMetaInfoByModificationDate(tm: Instant): TrieMap[Int, PageMetaInfoTrait] = {
    val res = disk.getPageMetaInfoByModificationDate(tm)
    val remote = RichActorRefs(ref).askWithRetries[mutable.Map[Int, PageMetaInfoV1]](GetPagesMetaInfo(Some(tm), res.keys.toSet), Duration.Inf)
    // Here the disk entry receives the merge. Matched ids are removed from remote, so addAll adds
    // only the remote-only entries.
    val merged = res.map(x => x._1 -> {
      if (remote.contains(x._1)) {
        val meta = remote.remove(x._1).get
        x._2.merge(meta)
      } else {
        x._2
      }
    })
    // The result holds every disk id plus the remote-only ids.
    merged.addAll(remote)
  }
}
