package de.dorrora.si3
package connector.api
package encryption

import common._

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Encryption {

  trait Instance {
    /**
     * hash is the hash of the chunk's raw data; the ciphers here (AES in its default mode, RC4)
     * take no IV, so it does not change the result.
     */
    def apply(src: BBuffer, hash: Hash): BBuffer
    def chunk: ChunkCipher
  }

  /**
   * Factory to create symmetric encryption and decryption instances
   */
  trait Factory {
    def createEncryption(): Instance
    def createEncryption(cipher: String): Instance
    /**
     * A decryption with the key whose pass hash is hash, as stored in the page content.
     */
    def createDecryption(hash: Hash, cipher: ChunkCipher): Instance

    /** The pass hash of the current key; None when new data is not encrypted. */
    def currentPassHash: Option[Hash]

    /** true if the password was changed or removed, so pages may carry an earlier pass hash */
    def hasOldHash: Boolean
  }

  def encryptionInstance(key: Array[Byte], chunkCipher: ChunkCipher): Instance = of(key, chunkCipher, Cipher.ENCRYPT_MODE)
  def decryptionInstance(key: Array[Byte], chunkCipher: ChunkCipher): Instance = of(key, chunkCipher, Cipher.DECRYPT_MODE)

  /**
   * No OP. The result buffer is the input buffer itself
   */
  val Empty: Instance = NoCipherImpl

  private object NoCipherImpl extends Instance {
    override def apply(src: BBuffer, hash: Hash): BBuffer = src
    override def chunk: ChunkCipher = NoCipher
  }

  private def of(key: Array[Byte], chunkCipher: ChunkCipher, mode: Int): Instance = {
    chunkCipher match {
      case NoCipher => NoCipherImpl
      case c =>
        val cipher = Cipher.getInstance(c.algo)
        cipher.init(mode, new SecretKeySpec(key, c.algo))
        new CipherImpl(cipher, c)
    }
  }
  class CipherImpl(cipher: Cipher, override val chunk: ChunkCipher) extends Instance {
    private lazy val buffer = BBuffer(MaxChunkSize + 16) // extra room for one cipher block of padding

    override def apply(src: BBuffer, hash: Hash): BBuffer = {
      buffer.clear()
      src.mark()
      cipher.doFinal(src, buffer)
      src.reset()
      buffer.flip()
    }
  }
}
