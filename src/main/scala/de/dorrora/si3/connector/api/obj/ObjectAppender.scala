package de.dorrora.si3.connector.api.obj

import java.nio.file.Path
import java.util.function.Consumer

import de.dorrora.si3.common.MaxChunkSize

import scala.collection.mutable

/**
 * An ObjectAppender is used to append ObjectDataLinkages to a storage and record statistics about the appended data.
 *
 */
trait ObjectAppender
{

  def id : String

  /**
   * appends the specific data linkage to a storage and updates the statistics.
   *
   * @param linkage  a specific DataLinkage implementation to append
   * @param size     of data to append in bytes
   * @param dedupSize effective size to increment for this object
   */
   def append(linkage: ObjectDataLinkage, size: Int,dedupSize: Int): Unit

  /** Adds key-value information without changing the actual data
    * @return the key */
   def put(key: String, value: String) : String

  /**
   * provides a probably incomplete snaphsot of the object as it is in the current state. The object may additionally be modified or closed.
   * It is recommneded to call close before taking the object snapshot.
   */
   def snapshot(): ObjectAppender.Snap

   def changeDedupSize(newDedupSize: Long): Unit

  /** @return
    *         size        object size with duplicate regions
    *        dedupSize can be used for usage statistics of the underlying store
    *        linkedSize the portion of data (bytes) in this object directly links to another objects data
    */
   def stats: ObjectAppender.Stats

  /** Get the actual object size */
  def objectSize: Long

  /** Close this appender and return the header of the written object */
  def close(isFailure: Boolean = false): ObjectHeader
}

object ObjectAppender{

  case class Stats(size: Long, dedupSize: Long, linkedSize: Long)
  case class Snap(path: Path, limit : Long, id: String)

  /** Factory for creating
   * new ObjectAppender instances
   */
  trait Factory
  {
    /**
     * onClose gets the object id once the object is closed.
     */
    def create(id      : String,
               overwrite: Boolean,
               cpt     : Int,
               onClose : Consumer[String],
               isSynthetic: Boolean = false,
               replSource: Option[String]): ObjectAppender

    def createRaw(id: String, overwrite: Boolean, onClose: Consumer[String], replSource: Option[String]): RawObjectAppender
  }

  /**
   * cpt is the number of object bytes after which a new checkpoint is recorded.
   */
  abstract class Abstract(override val id: String, cpt: Int, isSynthetic: Boolean, replSource: Option[String]) extends ObjectAppender {

    /** Offset where the link data starts. For InMemoryAppenders it's a relative position. */
    private val linksOff = ObjectHeader.newestLinksOffset(id, isSynthetic, replSource)

    /** Append the given linkage data. Implementation specific.*/
    protected def append(linkage: ObjectDataLinkage): Long

    protected var size:Long = 0
    protected var dedupSize:Long = 0
    protected var linkedData:Long = 0
    /**
     * Starts with a (0, 0) entry so the first checkpoint is measured from the object and file
     * origin.
     */
    protected val checkpoints:mutable.ListBuffer[(Int, Int)] = mutable.ListBuffer((0 , 0  ))
    protected var lastCpO:Long = 0L
    protected var lastCpF:Long = 0L
    protected var entries :Map[String, String] = Map.empty

    /**
     * Replaces the accumulated dedup size instead of adding to it as append does.
     */
    override def changeDedupSize(newDedupSize: Long): Unit = this.dedupSize = newDedupSize

    override def append(linkage: ObjectDataLinkage, size: Int, dedupSize: Int): Unit = {
      // The file offset is made relative to linksOff, where the link data starts.
      val fileOffset = append(linkage) - linksOff
      this.size += size
      this.dedupSize += dedupSize
      // A zero dedupSize counts the whole size as linked data, which is reported as linkedSize in
      // stats.
      if (dedupSize == 0) linkedData += size

      val diffObj = this.size - lastCpO
      val diffFile = fileOffset - lastCpF
      // For example, with cpt = 1000, lastCpO = 0 and size reaching 1200, diffObj = 1200 triggers
      // a checkpoint. Reserving two linkage buffers makes the file check fire before the distance
      // reaches MaxChunkSize.
      if (diffObj >= cpt || (diffFile + ObjectLinkageMaxBufferSize*2) >= MaxChunkSize) {
        // Record a checkpoint once the object or file distance since the last one gets too large, leaving room for further writes
        lastCpO=this.size
        lastCpF=fileOffset
        // Entries hold the distances since the previous checkpoint, not absolute positions.
        checkpoints.append((diffObj.toInt, diffFile.toInt))
      }
    }

    override def put(key: String, value: String): String = {
      // A repeated key replaces the earlier value.
      this.entries = this.entries + (key -> value)
      key
    }

    protected def makeHeader = ObjectHeader.create(id, size, dedupSize, linkedData, isRaw = false, isSynthetic, replSource)

    def stats: ObjectAppender.Stats = Stats(size,dedupSize,linkedData)

    override def objectSize: Long = size
  }

}
