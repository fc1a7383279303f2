package de.dorrora.si3.connector.api.obj

/**
  * Object reader. Used to iterate over linkages of object data
  */
trait ObjectReader {

   /**
     * @return the objects metadata
     */
   def header: ObjectHeader

   /**
     * @return the next data linkage of the underlying object
     */
   def next(): Option[ObjectDataLinkage]

   /**
     * Jumps to the closest link after the given offset.
     *
     * @param offset new offset of the reader
     * @return either zero in case of success or the new offset
     */
   def seek(offset: Long): Long

   /**
     * Reset the logical offset or position of this reader such that the next DataLinkage might be read anew.
     */
   def rewind(): Unit

   /**
     * Close any underlying resource
     */
   def close(): Unit

   /**
     * Get the value for a metadata key
     * @param key metadata key
     * @return The value as `String` or `None` if there is no such key
     */
   def valueOf(key: String): Option[String]

   /**
     * Get all metadata keys with their values
     * @return list of metadata key/value pairs
     */
   def getKeyValuesList(): List[(String, String)]

   /** The number of links after which a checkpoint exists in this object file */
   def checkpointThreshold: Int

   /**
     * Moves the read position to the given position, where the reader allows it.
     */
   def setToPosition(position: Long): Unit

   /** The current read position */
   def getPosition: Long

   /**
     * Similar to #next() this iterates over the contained linkage data and passes the result to the given consumer function.
     * This especially allows for a more efficient implementation compared to the classical iterator pattern approach.
     *
     * @param f a data Linkage consumer
     * @tparam U ignored result type of f
     */
   @inline final def foreach[@specialized(Unit) U](f: (ObjectDataLinkage) => U): Unit = {
      // Iteration begins at the reader's current position, so after a full pass rewind() is needed
      // before linkages can be read again.
      var link: Option[ObjectDataLinkage] = next()
      while (link.isDefined) {
         // Any result of f is discarded.
         f(link.get)
         // The loop ends at the first None returned by next().
         link = next()
      }
   }

}

/**
  * Abstract object which can create object readers
  */
object ObjectReader {

   /**
     * Factory to create object reader
     */
   trait Factory {

      /**
        * Returns true if and only if an object with the given id exists
        * @param id the object id
        * @return if the object with the given id exists
        */
      def hasObject(id: String): Boolean

      /**
        * Returns an object reader for the object with the given object id
        * @param id the object id
        * @param isAllowedToSetPosition whether setToPosition may move the reader
        * @return an ObjectReader for the given object
        */
      def open(id: String, isAllowedToSetPosition: Boolean = false): ObjectReader

      /**
        * From a snapshot open an ObjectReader
        *
        * @param snap snapshot of an previous stored object
        * @return a reader for the stored object
        */
      def open(snap: ObjectAppender.Snap): ObjectReader

      /**
        * Returns a reader for the raw object with the given id and size
        */
      def openRaw(id: String, size: Long): RawObjectReader

      def isObjectRetentionPeriodExpired(id: String): Boolean
   }

}
