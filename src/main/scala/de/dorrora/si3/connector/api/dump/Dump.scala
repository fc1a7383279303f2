package de.dorrora.si3.connector.api.dump

import de.dorrora.si3.common.BBuffer

object Dump {

  trait Der[T] {
    def apply(bb: BBuffer): T
  }

  trait Ser[T] {
    def apply(t: T): BBuffer
  }
}

/**
 * Describe a Dump, a persistent copy of T
 */
trait Dump[T] {
  def read(): Option[T]
  def write(t: T): Unit
}
