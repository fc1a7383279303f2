package de.dorrora.si3.connector.azureblob

// upload files timer
private case object FileUploadingTimerKey
