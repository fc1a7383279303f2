package de.dorrora.si3
package connector.api
package encryption

import common._

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Encryption {

  trait Instance {
    def apply(src: BBuffer): BBuffer
    def chunk: ChunkCipher
  }

  /**
   * Factory to create symmetric encryption and decryption instances
   */
  trait Factory {
    def createEncryption(): Instance
    def createEncryption(cipher: String): Instance
    def createDecryption(hash: Hash, cipher: ChunkCipher): Instance
  }

  def encryptionInstance(key: Array[Byte], chunkCipher: ChunkCipher): Instance = of(key, chunkCipher, Cipher.ENCRYPT_MODE)
  def decryptionInstance(key: Array[Byte], chunkCipher: ChunkCipher): Instance = of(key, chunkCipher, Cipher.DECRYPT_MODE)

  /**
   * No OP. The result buffer is the input buffer itself
   */
  val Empty: Instance = NoCipherImpl

  private object NoCipherImpl extends Instance {
    override def apply(src: BBuffer): BBuffer = src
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

    override def apply(src: BBuffer): BBuffer = {
      buffer.clear()
      src.mark()
      cipher.doFinal(src, buffer)
      src.reset()
      buffer.flip()
    }
  }
}
