package de.dorrora.si3.connector.api
package encryption

import de.dorrora.si3.common._

object ChunkCipher {
  def apply(id: Int): ChunkCipher = id match {
    case NoCipher.id => NoCipher
    case Rc4Cipher.id => Rc4Cipher
    case AesCipher.id => AesCipher
    case _ => fail(s"Unknown cipher: '$id'")
  }
}

/** Used algorithm for this Chunk */
sealed abstract class ChunkCipher(val id: Byte, val algo: String, val hasOverhead: Boolean)
/**
 * Chunk has no encryption, plain raw data
 */
object NoCipher extends ChunkCipher(0, null, hasOverhead = false)
/**
 * Chunk data encoded with 'ARCFOUR'. ATTENTION this seems to be not really secure,
 * so use the more secure AES for something important
 */
object Rc4Cipher extends ChunkCipher(1, "RC4", hasOverhead = false)
/**
 * Chunk data encoded with 'AES'
 */
object AesCipher extends ChunkCipher(2, "AES", hasOverhead = true)
