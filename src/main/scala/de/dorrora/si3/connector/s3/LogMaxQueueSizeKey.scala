package de.dorrora.si3.connector.s3

// timer keys
private case object LogMaxQueueSizeKey
