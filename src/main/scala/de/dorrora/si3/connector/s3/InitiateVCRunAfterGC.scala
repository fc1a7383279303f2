/*
 * Immutable WorkType message carrying a GC finish time as a Long.
 */
package de.dorrora.si3.connector.s3

case class InitiateVCRunAfterGC(gcFinishTime: Long) extends WorkType
