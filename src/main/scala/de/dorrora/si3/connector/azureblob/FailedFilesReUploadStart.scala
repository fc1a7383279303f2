/*
 * Declares another package-private field-less singleton; as a case object it carries no data and
 * matches only itself.
 */
package de.dorrora.si3.connector.azureblob

private case object FailedFilesReUploadStart
