package de.dorrora.si3.common

/**
 * The message reads "code: message"; noStackTrace skips capturing the stack trace.
 */
class ServerException(val code: String, val message: String, cause: Throwable, noStackTrace: Boolean)
  extends RuntimeException(s"$code: $message", cause) {

  /**
    * noStackTrace == true -> stacktrace disabled
    * noStackTrace == false -> stacktrace enabled
    */
  override def fillInStackTrace(): Throwable = if (noStackTrace) this else super.fillInStackTrace()
}
