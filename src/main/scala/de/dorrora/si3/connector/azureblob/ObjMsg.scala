/*
 * Declares ObjMsg, an empty trait with no members of its own.
 */
package de.dorrora.si3.connector.azureblob

trait ObjMsg
