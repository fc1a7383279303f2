/*
 * Gathers, for each page id, the set of chunk ids that object linkages point to, storing each id
 * minus one in a mutable BitSet so the ids are zero-based. `consume` adds one linkage to that
 * per-page map. `references` and the `References` types let callers ask whether a page holds a
 * given one-based chunk id. `merge` folds another consumer's map into this one. While the shared
 * statistics flag is on, both paths also track, per page and object name, which chunks only that
 * object reached; chunks that more than one object reached move into a per-page blacklist and are
 * removed from those results.
 */
package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.obj.{ LinkToChunkRange, LinkToChunkSegment, LinkToSingleChunk, ObjectDataLinkage, RepetitiveLink }

import scala.collection.Set
import scala.collection.mutable

object LinkageConsumer {

    /**
     * Read on every `consume` and `merge` call, so statistics only reflect linkages and merges
     * handled while it is true.
     */
    var printObjectSpaceStatisticsFlag = false

    sealed trait References {
        def contains( chunkId: Int )  : Boolean
        def chunks                    : Int

    }

    object NoRefs extends References {
        def contains(chunkId: Int): Boolean = false
        def chunks: Int = 0
    }

    /**
     * Keeps the page's set itself, not a copy, so later consumes on that page show through this
     * view.
     */
    class HasRefs( set: Set[ Int ] ) extends References {
        /**
         * Callers pass one-based ids while sets store them minus one; `contains(3)` looks up entry
         * 2.
         */
        def contains(chunkId: Int): Boolean = set.contains( chunkId - 1 )
        def chunks: Int = set.size
    }

    /**
     * A `def`, so each call builds a fresh map and consumers never share one by accident.
     */
    def emptyMap: mutable.Map[Int, mutable.BitSet] = MapMut.empty

    def empty   : LinkageConsumer = LinkageConsumer( this.emptyMap )

    /**
     * With the default argument it only clears a throwaway map, so resetting the flag is its only
     * effect; pass a consumer's `resultMap` to empty that map as well.
     */
    def cleanUpObjectStatistics( resultMap: MapMut[Int, MapMut[String, mutable.BitSet]] = MapMut.empty ) : Unit = {
        resultMap
            .clear()
        this.printObjectSpaceStatisticsFlag = false
    }

}

/**
 * Owns `map` and mutates it in place; `merge` may also place another consumer's sets into it.
 */
case class LinkageConsumer( map: MapMut[Int, mutable.BitSet ] ) {
    /**
     * Per page, the chunks that were found to be referenced by more than one object; they never
     * return to `resultMap`.
     */
    val blacklist: MapMut[Int, mutable.BitSet] = MapMut.empty[Int, mutable.BitSet]
    /**
     * Per page, then per object name, the chunks that object alone has referenced so far.
     */
    val resultMap: MapMut[Int, MapMut[String, mutable.BitSet]] = MapMut.empty[Int, MapMut[String, mutable.BitSet]]
    def pages : Int = map.size

    /**
     * Sums the set sizes of all pages as a Long, so the total cannot overflow Int even when there
     * are many pages.
     */
    def chunks: Long = {
        map
            .foldLeft( 0L )( (acc, kv) => acc + kv._2.size )
    }

    def hasPage( pageId: Int ): Boolean = map.contains( pageId )

    def references( pageId: Int ): LinkageConsumer.References = map.get( pageId ) match {
        case Some( set ) => LinkageConsumer.HasRefs( set )
        case None => LinkageConsumer.NoRefs
    }

    def consume( linkage: ObjectDataLinkage, objectId: String = "" ): Unit = {
        // Holds only this linkage's zero-based chunks, for the statistics step; it is not
        // allocated when the flag is off.
        val chunksMap: Option[mutable.BitSet] = if (LinkageConsumer.printObjectSpaceStatisticsFlag) Some(mutable.BitSet.empty) else None
        val set: mutable.BitSet = map.get(linkage.pageId) match {
            case Some( referencesMap ) => referencesMap
            case None => {
                //Init a fresh set for this page id
                val referencesMap = mutable.BitSet.empty
                map.put(linkage.pageId, referencesMap)
                referencesMap
            }
        }

        // Each case stores chunkId minus one, matching the lookup in `HasRefs.contains`.
        linkage match {
            case LinkToSingleChunk( _, chunkId) => {
                set.add(chunkId - 1)
                // `map` runs only for its side effect, adding to the set when statistics are on.
                chunksMap.map( _.add(chunkId - 1) )
            }
            // Only the chunk id is used; the other fields of this link and of the segment link
            // below are ignored here.
            case RepetitiveLink( _, chunkId, _ ) => {
                set.add( chunkId - 1 )
                chunksMap.map( _.add( chunkId - 1) )
            }

            case LinkToChunkRange( _, fromChunkId, toChunkId ) => {
                // The range is inclusive. From 3 to 5 stores 2, 3 and 4, and a from greater than
                // to adds nothing.
                for i <- fromChunkId.toInt to toChunkId do set.add( i - 1 )
                if (chunksMap.isDefined) for i <- fromChunkId.toInt to toChunkId do chunksMap.get.add(i - 1)

            }

            case LinkToChunkSegment (_, chunkId, _, _) => {
                set.add(chunkId - 1)
                chunksMap.map( _.add(chunkId - 1) )
            }
        }
        if (LinkageConsumer.printObjectSpaceStatisticsFlag) this.handleStatistics( linkage.pageId, chunksMap.getOrElse(mutable.BitSet.empty), objectId)
    }

    /**
     * Chunks already in the page's blacklist are dropped first, and if nothing is left the call
     * ends without touching `resultMap`.
     */
    private def handleStatistics( pageId: Int, chunks: mutable.BitSet, objName: String ) : Unit = {
        //lookup if already stored duplicates in black list
        this.blacklist.get( pageId ) match {
            case Some( alreadyReadChunks) => {
                val newChunks = chunks.diff( alreadyReadChunks )
                if (newChunks.nonEmpty) this.handleGatheredResult(pageId, newChunks, objName )
            }
            case None => this.handleGatheredResult(pageId, chunks, objName)
        }
    }

    /**
     * A page with an entry is unioned in place. A new page stores the given set itself, and only
     * if it is non-empty.
     */
    private def putIntoBlackList( pageId: Int, repeatedChunks: mutable.BitSet ) : Unit = {
        val chunksOpt = this.blacklist.get( pageId )
        if ( chunksOpt.isDefined )
            then chunksOpt.get |= repeatedChunks
            else if (repeatedChunks.nonEmpty ) this.blacklist.put( pageId, repeatedChunks)
    }

    /**
     * Example: page 1 holds A with {0,1}, and B arrives with {1,2}. Against A, 1 is duplicated and
     * 2 is unique. A keeps {0}, 1 is blacklisted, and B is added with {2}.
     */
    private def handleGatheredResult( pageId: Int, newChunks: mutable.BitSet, objName: String ) : Unit = {
        this.resultMap
            .updateWith( pageId ) {
                case Some( uniqueObjChunksMap ) => {
                    val itemsToAdd        : MapMut[String, mutable.BitSet] = MapMut.empty[String, mutable.BitSet] //fill after the mapValues() to prevent chain reaction
                    val pendingBlackList  : mutable.BitSet                 = mutable.BitSet.empty //fill after mapValues() to avoid concurrent modification, but remove directly in lookups -> use as also as done marker
                    uniqueObjChunksMap
                        .mapValuesInPlace( ( obj, alreadyUniqueChunks ) => {
                            // The overlap is blacklisted whichever object owns the existing set,
                            // so a chunk read twice by the same name is treated as a duplicate
                            // too.
                            val (duplicated, unique) = newChunks.partition( alreadyUniqueChunks.contains )
                            pendingBlackList ++= duplicated
                            this.putIntoBlackList( pageId, duplicated )

                            if (obj == objName)
                                then
                                    var res : mutable.BitSet = mutable.BitSet.empty
                                    itemsToAdd.updateWith(obj) {
                                        case Some( pendingChunksToAdd ) =>
                                            res = (pendingChunksToAdd | unique | alreadyUniqueChunks).diff( pendingBlackList )
                                            // Returning None removes this name's pending entry,
                                            // because its merged chunks are returned directly as
                                            // the new value.
                                            None
                                        case None =>
                                            res = (unique | alreadyUniqueChunks).diff( pendingBlackList )
                                            None
                                    };
                                    res
                                else {
                                    if (unique.nonEmpty) itemsToAdd.updateWith( objName ) {
                                        case Some( chunks ) => Some( (chunks | unique).diff( pendingBlackList ) )
                                        case None => Some( unique.diff(pendingBlackList) )
                                    }
                                    alreadyUniqueChunks.diff( duplicated | pendingBlackList )
                                }
                        });

                    itemsToAdd.foreach {
                        case (obj, chunks) => uniqueObjChunksMap
                            .updateWith( obj ) {
                                case Some( thisChunks ) => Some( (thisChunks | chunks).diff( pendingBlackList ) )
                                case None => Some( chunks.diff( pendingBlackList ) )
                            }
                    }

                    // Runs once more with the full blacklist, since entries visited before later
                    // duplicates were found still hold them.
                    uniqueObjChunksMap.mapValuesInPlace( (_, chunks) => chunks.diff( pendingBlackList ) )

                    //clean up before next update
                    itemsToAdd.clear()
                    pendingBlackList.clear()

                    if ( uniqueObjChunksMap.forall( _._2.isEmpty ) )
                        then None //set none for this "page"-key to remove it completely from the map
                        else Some( uniqueObjChunksMap.filterInPlace( (_, chunks) => chunks.nonEmpty ) )
                }

                // The first object seen on a page gets all of its new chunks.
                case None => Some( MapMut(objName -> newChunks) )
            }
    }

    /**
     * Mutates and returns this consumer. Pages missing here take the other consumer's set object,
     * so later unions here also change that set.
     */
    def merge( other: LinkageConsumer ): LinkageConsumer = {
        for ( (pageId, otherSet) <- other.map ) {
            map.get(pageId) match {
                case Some( set) => set |= otherSet
                case None => map.put( pageId, otherSet )
            }
        }
        if (LinkageConsumer.printObjectSpaceStatisticsFlag)
            then this.mergeStatistics( other )
            else this
    }

    /**
     * Empties the other consumer's blacklist and `resultMap`, so its statistics cannot be merged a
     * second time.
     */
    private def mergeStatistics( other: LinkageConsumer ): LinkageConsumer = {
        //step1: put all chunks that are duplicated or appear in each other's black list
        for ( (pageId, otherChunks) <- other.blacklist )
            do this.putIntoBlackList( pageId, otherChunks )

        //clean up before next operation
        other.blacklist.clear()

        //step2: assemble results
        for ( (pageId, otherObjAndChunksMap) <- other.resultMap) {
            // Taken after step 1, so it already includes the other consumer's blacklist.
            val alreadyBlackListChunks = this.blacklist.getOrElse( pageId, mutable.BitSet.empty )
            for ( (otherObjName, otherChunks) <- otherObjAndChunksMap ) {
                this.resultMap.get( pageId ) match {
                    case Some( thisObjMap ) => {
                        val itemsToAdd       : MapMut[String, mutable.BitSet] = MapMut.empty[String, mutable.BitSet]
                        val pendingBlackList : mutable.BitSet                 = mutable.BitSet.empty

                        thisObjMap.mapValuesInPlace( ( _, thisChunks ) => {
                            // Every object here is compared, including one with the same name, and
                            // any overlap becomes a duplicate.
                            val (newDuplicates, unique) = otherChunks.partition( thisChunks.contains )
                            pendingBlackList ++= newDuplicates
                            this.putIntoBlackList( pageId, newDuplicates )
                            val gatheredDuplicates = alreadyBlackListChunks | pendingBlackList

                            val resDiff = unique.diff( gatheredDuplicates )
                            if ( resDiff.nonEmpty )itemsToAdd.updateWith( otherObjName ) {
                                case Some(pending) => Some((pending | unique).diff( gatheredDuplicates ))
                                case None => Some( unique.diff( gatheredDuplicates ) )
                            }
                            // Existing objects lose both earlier and newly found duplicates.
                            thisChunks.diff( gatheredDuplicates )
                        })

                        for ( (obj, chunks) <- itemsToAdd )
                            do thisObjMap.updateWith( obj ) {
                                case Some( thisChunks ) => Some( (thisChunks | chunks).diff( pendingBlackList ) )
                                case None => Some( chunks.diff( pendingBlackList ) )
                            }

                        itemsToAdd.clear()
                        pendingBlackList.clear()

                        // The page key is dropped once no object has any chunks left.
                        if ( thisObjMap.forall( _._2.isEmpty ) )
                            then this.resultMap.remove( pageId )

                    }
                    case None => {
                        // The page is new here, so only chunks already in the blacklist are
                        // removed before storing.
                        val res = otherChunks.diff( alreadyBlackListChunks )
                        if res.nonEmpty then this.resultMap.put( pageId, MapMut( otherObjName -> res ) )
                    }
                }
            }
        }

        other.resultMap.clear()

        //step3: remove blacklisted chunks
        //step4: simplify map structure by removing empty keys to yield non redundant and correct results
        this.resultMap
            .foreachEntry{(pageId, uniqueMap) => this.blacklist
                .get( pageId )
                .foreach{ blackListedChunks => uniqueMap
                    .mapValuesInPlace( (_, chunks) => chunks.diff( blackListedChunks ) )
                }
            }
        // Empty object entries are removed, and a page key with an empty map is removed too.
        this.resultMap
            .mapValuesInPlace( (_, objMap) => objMap.filterInPlace( (_, chunks) => chunks.nonEmpty ) )
        // Runs after the object-level filter, so pages whose objects all became empty are removed.
        this.resultMap
            .filterInPlace( (_, objMap) => objMap.nonEmpty )
        
        this
    }

}
