/*
 * A singleton key object, private to the azureblob package.
 */
package de.dorrora.si3.connector.azureblob

private case object LogMaxQueueSizeKey
