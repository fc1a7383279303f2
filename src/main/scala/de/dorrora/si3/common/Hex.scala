package de.dorrora.si3.common

object Hex {
  /** the hash as lower-case hex */
  def encode(h: Hash): String = h.array.map(b => f"${b & 0xff}%02x").mkString
}
