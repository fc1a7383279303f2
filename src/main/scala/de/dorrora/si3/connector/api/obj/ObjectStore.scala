/*
 * Keeps object headers in memory, keyed by id, with a running total of their objectSize, and
 * announces additions and removals on the event bus. Changes to the map and the total run while
 * holding the map's lock, so they cannot interleave with each other or with the snapshots taken by
 * headers and names. Per-object values, modification times and the last-checked marker are
 * delegated to the loader.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.EventBus.{Event, StatusChanged}
import de.dorrora.si3.common.{EventBus, FixedIterator, Logging}
import de.dorrora.si3.common.richerTravWrapper

import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}

/**
 * A simple store that keeps object headers in memory.
 */
object ObjectStore {
	/**
	 * Removal and addition events are marked StatusChanged, but a load failure is not.
	 */
	case class ObjectRemoved(header: ObjectHeader) extends Event("OBJECT", "Removed '" + header.id + "'") with StatusChanged
	case class ObjectFailed(id: String,reason:String) extends Event("OBJECT",s"Failed to load object '$id'. Reason: $reason")
	case class ObjectAdded(header:ObjectHeader) extends Event("OBJECT","Added '" + header.id + "'") with StatusChanged

	/**
	 * The size total starts from initSize rather than being summed from the entries already in
	 * map.
	 */
	class Impl ( map:TrieMap[String,ObjectHeader],initSize:Long,
				 loader:ObjectLoader,rewriter:ObjectRewriter,
				 objectTrack: ObjectsTrack ) ( implicit bus:EventBus,ioec:ExecutionContext ) extends ObjectStore with Logging {
		@volatile
		private var totalActualSize = initSize

		/**
		 * The count is read under the same lock as the iterator is built, so writers cannot change
		 * it in between.
		 */
		override def headers(): FixedIterator[ObjectHeader] = map.synchronized {
			val size = map.size
			return FixedIterator.of( map.iterator,size )( _._2 )
		}

		override def names( sorted:Boolean ): FixedIterator[String] = map.synchronized {
			val size = map.size
			// When sorted, the keys are copied into a Vector and sorted in string order before
			// iterating.
			if( sorted ) FixedIterator.of( map.keys.toVector.sorted.iterator,size )
			else FixedIterator.of( map.iterator,size )( _._1 )
		}

		override def modifiedSince(tm:Instant): FixedIterator[String] = {
			loader.modifiedSince( map.keySet,tm )
		}

		override def list( pattern:String ) = {
			// A lone "*" skips matching and returns every header. Any other pattern is matched
			// against the ids by fits.
			val rez = if( pattern == "*" ) {
				map.values.toList
			} else {
				map.fits( _._1,pattern ).map( _._2 ).toList
			}
			logger.info( "Building json and sending result..." )
			rez
		}

		override def ids( pattern:String ) =
			if( pattern == "*" ) {
				map.keys.toList
			} else map.keys.fits( pattern ).toList

		override def exists( id:String ) = map.contains( id )

		override def add( header:ObjectHeader ) = map.synchronized {
			map.put( header.id,header )
			//TODO Add actual deduped size for header before adding to total size changes
			totalActualSize += header.objectSize
			bus.publish( ObjectAdded( header ) )
		}

		override def get( id:String ) = map.get( id )

		override def update( header:ObjectHeader ) = map.synchronized {
			// The old size is subtracted before the new one is added, so with a total of 1000, an
			// old size of 100 and a new size of 150, the total becomes 1050. Unlike add, this
			// publishes no event.
			map.remove( header.id ).foreach { h =>
				totalActualSize -= h.objectSize
			}
			map.put( header.id,header )
			totalActualSize += header.objectSize
		}

		override def remove( pattern:String ): Seq[ObjectHeader] = map.synchronized {
			pattern match {
				// A pattern containing "*" is matched against the ids. Otherwise it is treated as
				// an exact id, and an unknown id yields Nil.
				case _ if pattern.contains( "*" ) =>
					map.keys.fits( pattern ).flatMap( removeSingleObject ).toList
				case _ =>
					map.get( pattern ) match {
						case None      => Nil
						case Some( hdr ) => removeSingleObject( hdr.id )
					}
			}
		}

		/**
		 * Returns the removed header as a one-element list, or Nil if the id is already gone. The
		 * event is published before the rewriter and object track are told, and the size total is
		 * reduced last.
		 */
		private def removeSingleObject( id:String ) =
			map.remove( id ) match {
				case None =>
					logger.warn( "Object was present in map but now missing. Concurrent remove?" )
					Nil
				case Some( hdr ) =>
					bus.publish( ObjectRemoved( hdr ) )
					rewriter.remove( id )
					objectTrack.consume( id )
					totalActualSize -= hdr.objectSize
					logger.info( "Deleted object {}",hdr.id )
					List( hdr )
			}

		override def amount = map.size

		override def beforeDedupSize: Long = totalActualSize

		override def listValues(id: String): List[(String, String)] = loader.listValues(id)

		override def getValue(id: String, key: String): Option[String] = loader.getValue(id,key)

		override def setValue(id: String, key: String, value: String): Unit = {
			loader.setValue(id,key,value)
		}

		override def clear(id: String, key: String): Unit = {
			loader.clearValue(id,key)
		}

		/**
		 * Runs on the io execution context. If several patterns match the same header, it is
		 * returned only once, because later patterns no longer find it.
		 */
		override def removeAsync ( patterns:List[String] ):Future[List[ObjectHeader]] = Future {
			patterns.flatMap( remove )
		}

		override def getLastCheckedObject: String = loader.getLastCheckedObject

		override def setLastCheckedObject( lastCheckedObject:String ): Unit = loader.setLastCheckedObject( lastCheckedObject )
	}
}

trait ObjectStore {
	def list( pattern:String ): Seq[ObjectHeader]

	def ids( pattern:String ): Seq[String]

	def exists( id:String ): Boolean

	def add( header:ObjectHeader ): Unit

	def get( id:String ): Option[ObjectHeader]

	def update( header:ObjectHeader ): Unit

	def headers(): FixedIterator[ObjectHeader]
	/**
	 * An iterator across all ids in this store, in string order when sorted
	 */
	def names( sorted:Boolean ): FixedIterator[String]
	/**
	 * An iterator across ids of objects modified since the specified time
	 */
	def modifiedSince(tm:Instant): FixedIterator[String]

	/**
	 * Removes objects using the specified id pattern
	 */
	def remove( pattern:String ): Seq[ObjectHeader]

	def amount: Int
	/** Current data size before de-duplication */
	def beforeDedupSize: Long

	def listValues(id:String):List[(String,String)]
	def getValue(id:String,key:String):Option[String]
	def setValue(id:String,key:String,value:String): Unit
	def clear(id:String,key:String): Unit

	def removeAsync ( patterns:List[String] ):Future[List[ObjectHeader]]

	/** The object where an interrupted check stopped (null or empty if none) */
	def getLastCheckedObject: String
	def setLastCheckedObject( lastCheckedObject:String ): Unit
}
