/*
 * Shares a consumer that ignores page ids, for callers needing no close notice.
 */
package de.dorrora.si3.connector.disk

import java.util.function.Consumer

package object page {
  val NoopConsumer: Consumer[Int] = (_: Int) => ()
}
