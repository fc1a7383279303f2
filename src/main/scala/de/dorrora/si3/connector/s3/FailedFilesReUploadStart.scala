/*
 * A field-less, package-private singleton that compares equal only to itself.
 */
package de.dorrora.si3.connector.s3

private case object FailedFilesReUploadStart
