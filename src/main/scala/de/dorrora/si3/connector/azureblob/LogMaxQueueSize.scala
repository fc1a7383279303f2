/*
 * Declares a package-private field-less singleton that, unlike the other markers here, names
 * Serializable explicitly in its declaration.
 */
package de.dorrora.si3.connector.azureblob


private case object LogMaxQueueSize extends Serializable
