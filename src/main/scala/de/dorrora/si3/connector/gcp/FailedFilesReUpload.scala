/*
 * Declares a package-private singleton with no members, meaningful only by identity.
 */
package de.dorrora.si3.connector.gcp

private case object FailedFilesReUpload
