package de.dorrora.si3.connector.gcp

/**
 * Sealed: implementations must share this file, allowing exhaustive match checks.
 */
sealed trait UserKeyManagerMsg
