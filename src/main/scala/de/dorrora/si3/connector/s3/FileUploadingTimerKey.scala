/*
 * A package-private, field-less singleton whose case-object equality makes it a stable key.
 */
package de.dorrora.si3.connector.s3

private case object FileUploadingTimerKey
