package de.dorrora.si3.common

import java.util

/**
  * Represents a 20-byte hash.
  *
  * @param array the hash bytes
  */
final class Hash(val array: Array[Byte]) extends AnyVal {
  /**
   * length is the backing array's length; Hash.apply requires 20, but the public constructor does
   * not check it.
   */
  def length = array.length

  /** Represent this hash as hex-encoded string (lowercase) */
  override def toString = Hex encode this

  /** Represent this hash as hex-encoded string (lowercase) */
  def string(n: Int = 20) = toString.substring(0, n)

  /** Contents equality */
  def equalsTo(h: Hash) = util.Arrays.equals(array, h.array)

  /** Compares the first `len` bytes of this hash with `a` starting at `offset` */
  def equalsToShorter(a: Array[Byte], offset: Int, len: Int): Boolean = {
    var i = 0
    while (i < len) {
      // The caller must ensure that offset + len <= a.length and len <= length; otherwise this
      // throws ArrayIndexOutOfBoundsException.
      if (a(i + offset) != array(i)) return false
      i += 1
    }
    true
  }

  def shortHash1 = scala.util.hashing.MurmurHash3.bytesHash(array, 332236959)

  /**
   * This uses the same bytes as shortHash1 with a different seed, so the two values vary
   * independently.
   */
  def shortHash2 = scala.util.hashing.MurmurHash3.bytesHash(array, -1911979672)
}

object Hash {
  /** Hash that has only zeros */
  def Zero = new Hash(new Array[Byte](20))

  /**
    *
    * @param array a byte array with exactly 20 bytes
    * @throws IllegalArgumentException if the array is null or hast not exactly 20 bytes
    * @return a hash object wrapping the given array
    */
  def apply(array: Array[Byte]): Hash = {
    require(array != null, "Could not create hash object with null array")
    require(array.length == 20, "Hash array has to have 20 bytes")
    new Hash(array)
  }

  /** Wraps an array into a hash object; returns None for arrays that only contain zeros */
  def optional(arr: Array[Byte]) =
    // An empty array also yields None, because forall is true on no elements.
    if (arr.forall(_ == 0)) None
    else Some(Hash(arr))

  /** Maps hashes to V, uses the hash contents for `equals` and `hashCode` */
  class Map[V](map: MapMut[HashWrap, V]) {
    def put(key: Hash, value: V): Option[V] =
      map.put(new HashWrap(key), value)

    def clear(): Unit = map.clear()

    def get(key: Hash): Option[V] =
      map get new HashWrap(key)

    def keys: Iterator[Hash] =
      map.keysIterator.map(_.hash)

    def remove(key: Hash): Option[V] =
      map remove new HashWrap(key)

    def isEmpty: Boolean =
      map.isEmpty

    def foreach[U](f: ((Hash, V)) => U): Unit =
      map.foreach { r =>
        f(r._1.hash, r._2)
      }

    def map[B](f: ((Hash, V)) => B): Iterable[B] =
      map.map { r =>
        f(r._1.hash, r._2)
      }
  }

  object Map {
    /** Returns a new empty map */
    def empty[V]: Map[V] = new Map[V](MapMut.empty[HashWrap, V])
  }

  /**
   * A value class cannot override equals or hashCode, and arrays compare by identity. This wrapper
   * lets map keys match by content.
   */
  private[common] class HashWrap(val hash: Hash) {
    override def hashCode: Int = scala.util.hashing.MurmurHash3.bytesHash(hash.array)

    override def equals(obj: scala.Any): Boolean = obj match {
      case u: HashWrap => util.Arrays.equals(u.hash.array, hash.array)
      case _ => false
    }
  }

}
