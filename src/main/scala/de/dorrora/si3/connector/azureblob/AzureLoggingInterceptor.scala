/*
 * Hooks into every Azure HTTP call to count API calls and tally kilobytes moved. Uploads are
 * counted from the request Content-Length, list responses from their buffered body size, and other
 * responses from their Content-Length. HEAD calls add no bytes in either direction. When a call
 * ends, one debug line is logged with its count, URL and byte figures. AzureBlobProvider reads and
 * resets readKB and writeKB while holding this object's lock.
 */
package de.dorrora.si3.connector.azureblob

import com.azure.core.http._
import com.azure.core.http.policy.HttpPipelinePolicy
import reactor.core.publisher.Mono

import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable

class AzureLoggingInterceptor extends HttpPipelinePolicy {

  /**
   * Grows by one for each call that succeeds or fails, and goes back to 0 when it reaches
   * Long.MaxValue.
   */
  val apiCallCounter               = new AtomicLong(0L)
  /**
   * Both totals are changed only under this.synchronized, because += on a volatile field is not
   * atomic.
   */
  @volatile var readKB: Double     = .0
  @volatile var writeKB: Double    = .0
  private val KB                   = 1024L

  override def process(
      context: HttpPipelineCallContext,
      next: HttpPipelineNextPolicy
  ): Mono[HttpResponse] = {

    val resStr        = new mutable.StringBuilder()
    val request       = context.getHttpRequest
    val requestStr    = request.getUrl.toString
    // A list call is recognized by "comp=list" in the URL.
    val isListRequest = requestStr.contains("comp=list")
    val isHeadRequest = request.getHttpMethod.name().equalsIgnoreCase("head")

    if (!isListRequest && !isHeadRequest) {
      val requestLengthStr = request.getHeaders.getValue(HttpHeaderName.CONTENT_LENGTH)
      if (requestLengthStr != null) {
        // For example, a Content-Length of "2048" adds 2.0 KB.
        this.synchronized { writeKB += (requestLengthStr.toDouble / KB) }
        resStr.append("w: " + requestLengthStr)
      }
    }

    next.process().flatMap { response =>
      if (isListRequest) {
        // The response is buffered so its body can be summed and still be read by the caller. The
        // total comes from each chunk's remaining bytes.
        val buffered = response.buffer()
        buffered.getBody
          .reduce(0L, (acc: Long, buffer: java.nio.ByteBuffer) => acc + buffer.remaining())
          .flatMap { totalBytes =>
            this.synchronized { readKB += totalBytes.toDouble / KB }
            resStr.append("r: " + totalBytes)
            Mono.just(buffered)
          }
      } else if (!isHeadRequest) {
        val responseLengthStr = response.getHeaders.getValue(HttpHeaderName.CONTENT_LENGTH)
        if (responseLengthStr != null) {
          this.synchronized { readKB += responseLengthStr.toDouble / KB }
          resStr.append((if (resStr.isEmpty) "" else " ") + "r: " + responseLengthStr)
        } else resStr.append((if (resStr.isEmpty) "" else " ") + "r: 0")
        Mono.just(response)
      } else {
        Mono.just(response)
      }
    }.doOnSuccess(_ => {
      val updatedValue = apiCallCounter.incrementAndGet()
      if (updatedValue == Long.MaxValue) {
        apiCallCounter.set(0L)
        apiStatsLogger.warn("API call counter reached {}, reset to 0", Long.MaxValue)
      }
      // If the URL contains "si3", only the part from its first occurrence onward is logged.
      apiStatsLogger.debug(
        s"API c: $updatedValue, req: [${request.getHttpMethod}] ${if (requestStr.contains("si3")) {
          requestStr.substring(requestStr.indexOf("si3"))
        } else { requestStr }} , ${if (resStr.isEmpty) "transferred data: 0" else resStr.toString()}"
      )
    }).doOnError(ex => {
      val updatedValue = apiCallCounter.incrementAndGet()
      if (updatedValue == Long.MaxValue) {
        apiCallCounter.set(0L)
        apiStatsLogger.warn("API call counter reached {}, reset to 0", Long.MaxValue)
      }
      apiStatsLogger.debug(
        s"API c: $updatedValue, req: [${request.getHttpMethod}]${if (requestStr.contains("si3")) {
          requestStr.substring(requestStr.indexOf("si3"))
        } else { requestStr }}, ${if (resStr.isEmpty) "transferred data: 0" else resStr.toString()}. Got error while getting response: ${ex.toString}"
      )
      Mono.error(ex)
    })
  }
}
