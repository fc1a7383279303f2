/*
 * Page message that identifies its target by filesystem path rather than by numeric id.
 */
package de.dorrora.si3
package connector.gcp

sealed case class UploadExistingPage(path: java.nio.file.Path) extends PageMsg
