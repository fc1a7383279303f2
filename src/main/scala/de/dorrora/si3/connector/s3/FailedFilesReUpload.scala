/*
 * A field-less singleton that can be seen only inside this s3 package.
 */
package de.dorrora.si3.connector.s3

private case object FailedFilesReUpload
