package de.dorrora.si3.connector.s3

/** Nachricht, um die höchste Anzahl an unabgearbeiteten Aufträgen im Nachrichtenpuffer zu protokollieren.
  */
private case object LogMaxQueueSize
