package de.dorrora.si3.connector.azureblob.page

import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.PageIterator
import de.dorrora.si3.connector.api.page.PageMetaInfoTrait
import de.dorrora.si3.connector.azureblob.{GetPageMetaInfo, GetPagesList, GetPagesMetaInfo}
import de.dorrora.si3.connector.disk.page.DiskPageIterator
import de.dorrora.si3.server.actors._

import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.collection.immutable.HashSet
import scala.concurrent.duration.Duration

//noinspection DuplicatedCode
class AzureBlobPageIterator(ref: ActorRef, disk: DiskPageIterator) extends PageIterator {

  /**
    * get a list of all pages
    *
    * @param maxPage the last page to be synced
    * @return an iterator over the local and remote page ids
    */
  override def get(maxPage: Int): FixedIterator[Int] = {
    val local = disk.get(maxPage).toList
    val set = HashSet.from(local)
    // Local ids come first and remote ids follow. The two lists are concatenated without removing
    // duplicates, and the iterator size is the combined count.
    val list = ref.askWithRetries(GetPagesList(None, maxPage, set), Duration.Inf)
    val result = local.concat(list)
    FixedIterator.of(result.iterator, result.size)
  }

  /**
    * get a list of modified pages
    *
    * @param tm the date of last modification
    * @return the sorted modified page ids and the failed ones
    */
  override def modifiedSince(tm: Instant): (FixedIterator[Int], scala.collection.mutable.HashSet[Int]) = {
    val (res, failed) = disk.modifiedSince(tm)
    val local = res.toList
    val set = HashSet.from(local)
    // No page limit applies here (-1); the remote side is asked only for pages modified since tm.
    // Duration.Inf means the caller blocks until the actor replies.
    val list = ref.askWithRetries(GetPagesList(Some(tm), -1, set), Duration.Inf)
    val result = local.concat(list)
    (FixedIterator.of(result.sorted.iterator, result.size), failed)
  }


  override def getLastCheckedPage: Int = disk.getLastCheckedPage

  override def setLastCheckedPage(lastCheckedPage: Int): Unit = disk.setLastCheckedPage(lastCheckedPage)

  override def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long]): TrieMap[Int, PageMetaInfoTrait] = {
    val local = disk.getPagesMetaInfo(pagesIndexFilePagesCount)
    val remote = ref.askWithRetries(GetPagesMetaInfo(None, local.keys.toSet), Duration.Inf)

    // local.remove takes merged entries out of local, so the addAll below only adds disk-only
    // pages. The map must run first.
    val merged = remote.map(x => (x._1, if (!local.contains(x._1)) x._2 else x._2.merge(local.remove(x._1).get)))

    // adding elements that only have a PGC
    TrieMap.from(merged).addAll(local)
  }

  /**
    * merges the disk and remote variant of the page meta info
    *
    * @param id the id of the page
    * @return a complete page meta info
    */
  override def getPageMetaInfo(id: Int): PageMetaInfoTrait = disk.getPageMetaInfo(id) match {
    // With no disk entry, or neither part on disk, only the remote value is used. If both parts
    // are on disk, no remote call is made. If only one part is on disk, it is merged with the
    // remote value.
    case null => ref.askWithRetries(GetPageMetaInfo(id), Duration.Inf)
    case v if v.pgcMeta == null && v.pgMeta == null => ref.askWithRetries(GetPageMetaInfo(id), Duration.Inf)
    case v if v.pgcMeta != null && v.pgMeta != null => v
    case v => v.merge(ref.askWithRetries(GetPageMetaInfo(id), Duration.Inf))
  }

  /**
    * merges the remote and disk variant of the page meta info for the set of pages modified since the provided instant
    *
    * @param tm the date of last modification
    * @return a TrieMap with complete page meta information of all modified pages
    */
  override def getPageMetaInfoByModificationDate(tm: Instant): TrieMap[Int, PageMetaInfoTrait] = {
    val res = disk.getPageMetaInfoByModificationDate(tm)
    val remote = ref.askWithRetries(GetPagesMetaInfo(Some(tm), res.keys.toSet), Duration.Inf)

    // remote.remove leaves only remote-only pages in remote, so addAll adds them without
    // overwriting the merged entries.
    val merged = res.map(x => x.copy(_2 = if (remote.contains(x._1)) x._2.merge(remote.remove(x._1).get) else x._2))
    merged.addAll(remote)
  }
}
