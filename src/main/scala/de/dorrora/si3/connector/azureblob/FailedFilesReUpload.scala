/*
 * Declares a package-private singleton with no fields, usable as a one-value marker within
 * azureblob.
 */
package de.dorrora.si3.connector.azureblob

private case object FailedFilesReUpload
