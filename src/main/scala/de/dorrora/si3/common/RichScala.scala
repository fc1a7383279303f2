/*
 * Adds extension methods to standard Scala and Java types through implicit conversions, which
 * become available to any code that mixes in the RichScala trait. Most wrappers are value classes,
 * so a call such as `1024L.humanSize` normally compiles to a static call with no wrapper object.
 * The helpers cover size and duration formatting, size parsing, glob-style filtering, reflective
 * access to a mutable BitSet's word array, bridging Java CompletableFutures into Scala Promises
 * and Futures, and prefixing messages onto ServerExceptions. None of the helpers share state, and
 * they can be called in any order.
 */
package de.dorrora.si3.common

import java.lang.reflect.Field
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import java.util.Locale
import java.util.concurrent.{ExecutorService, CompletableFuture => CF}

import de.dorrora.si3.common.Errors._

import scala.collection.View
import scala.collection.mutable.BitSet
import scala.concurrent._
import scala.util.{Failure, Success, Try}

/**
 * beautify the code
 */
trait RichScala {

  @inline implicit def richerShortWrapper(x: Short): RicherShort = new RicherShort(x)

  @inline implicit def richerSeqWrapper[T](x: Seq[T]): RichSeq[T] = new RichSeq(x)

  @inline implicit def richerLongWrapper(x: Long): RicherLong = new RicherLong(x)

  @inline implicit def richerTravWrapper[T](x: Iterable[T]): RichTrav[T] = new RichTrav(x)

  @inline implicit def richerStringWrapper(x: String): RichString = new RichString(x)

  @inline implicit def richerTryWrapper[T](x: Try[T]): RichTry[T] = new RichTry(x)

  @inline implicit def richerInstantWrapper(x: Instant): RichInstant = new RichInstant(x)

  @inline implicit def richerFutureWrapper[T](x: Future[T]): RichFuture[T] = new RichFuture(x)

  @inline implicit def richerBitSetWrapper(x: BitSet): RichBitSet = new RichBitSet(x)

  @inline implicit def richerExecutorWrapper(x: ExecutorService): RichExecutor = new RichExecutor(x)

  implicit class RichBBuffer(b: BBuffer) {
    def mkString: String = {
      // Decodes the readable bytes from position up to limit with the platform default charset. It
      // reads the backing array directly, so the buffer must be array-backed.
      val s = new String(b.array, b.arrayOffset + b.position(), b.remaining)
      // Moves the position to the limit, so the bytes count as consumed and a second call returns
      // an empty string.
      b.position(b.limit())
      s
    }
  }

  @inline implicit def richerJavaCompletableFutureWrapper[T](x: CF[T]): RichJavaCompletableFuture[T] = new RichJavaCompletableFuture(x)

  @inline implicit def richerThrowableWrapper(x: Throwable): RichThrowable = new RichThrowable(x)

}

final class RicherShort(val x: Short) extends AnyVal {
  @inline def toUnsignedInt: Int = x.toInt & 0xffff
  /**
   * A zero value maps to MaxChunkSize. Any other value is read as unsigned, so (-1).toShort gives
   * 65535.
   */
  def toChunkSize: Int = if (x == 0) MaxChunkSize else toUnsignedInt
}

final class RichSeq[T](val seq: Seq[T]) extends AnyVal {
  /**
   * Runs f on every element only for its side effects and returns the same sequence, keeping its
   * static type.
   */
  def seek[U](f: T => U): seq.type = {
    seq.foreach(f)
    seq
  }
}

final class RicherLong(val value: Long) extends AnyVal {
  def humanSize: String = {
    val unit = 1024
    if (value < unit) s"$value B" else {
      // Finds the power of 1024 from logarithms. For example, 1536 gives exp 1 and the result
      // "1.50 kB". Values below 1024, including negatives, take the plain "B" branch.
      val exp = (math.log(value.toDouble) / math.log(unit.toDouble)).toInt
      val pre = "kMGTPE".charAt(exp - 1)
      "%.2f %sB".formatLocal(Locale.US, value / math.pow(unit, exp), pre)
    }
  }

  def humanDuration: String = {
    // Each larger unit is added only while the quotient stays positive, and lower units stay even
    // when they are zero. 60000 gives "1m 0s 0ms", and 90061001 gives "1d 1h 1m 1s 1ms".
    var res = s"${value % 1000}ms"
    var x = value / 1000
    if (x > 0) {
      res = s"${x % 60}s $res"
      x /= 60
      if (x > 0) {
        res = s"${x % 60}m $res"
        x /= 60
        if (x > 0) {
          res = s"${x % 24}h $res"
          x /= 24
          if (x > 0) res = s"${x}d $res"
        }
      }
    }
    res
  }
}

final class RichTrav[T](val trav: Iterable[T]) extends AnyVal {
  /**
   * Returns a lazy view. With n=3, start=true keeps indices 0, 3, 6…, while start=false keeps
   * indices 2, 5, 8….
   */
  def each(n: Int, start: Boolean = true): View[T] = {
    val i = if (start) 0 else 1
    trav.view.zipWithIndex.filter(x => (x._2 + i) % n == 0).map(_._1)
  }
  def fits(f: T => String, pattern: String): View[T] = {
    // Only '*' is translated; other characters match themselves, and the whole string must match.
    val p = pattern.split("\\*", -1).map(java.util.regex.Pattern.quote).mkString(".*?")
    trav.view.filter(f(_).matches(p))
  }
  /**
   * The evidence parameter restricts this overload to collections of String and serves as the key
   * function.
   */
  def fits(pattern: String)(implicit ev: T =:= String): View[T] = fits(ev, pattern)
}

final class RichString(val str: String) extends AnyVal {
  def utf8bytes: Array[Byte] = str.getBytes("utf-8")

  def parseSize: Long = {
    // Tries a bare number first, then "<n> <unit>" split on a space, then a suffix form. For
    // example, "4kb" splits into "4" and "kb" and gives 4096.
    Try(str.toLong).getOrElse {
      val arr = str.split(' ')
      if (arr.length == 1) {
        val (n,s) = arr(0).span(c => c >= '0' && c <= '9')
        n.toLong * unitMult(s)
      } else {
        arr(0).toLong * unitMult(arr(1))
      }
    }
  }

  /**
   * Units are matched case-insensitively in powers of 1024, and any other suffix goes to fail.
   */
  private def unitMult(s: String): Long = s.toLowerCase match {
    case "b"  => 1L
    case "kb" => 1024L
    case "mb" => 1024L * 1024L
    case "gb" => 1024L * 1024L * 1024L
    case _    => fail(s"Unknown size unit '$s'")
  }
}

final class RichTry[T](val t: Try[T]) extends AnyVal {
  /**
   * Calls f only on Success and then returns the original value. Because map catches non-fatal
   * exceptions, an exception thrown by f turns the result into a Failure.
   */
  def peek(f: T => Unit): Try[T] = t.map{e => f(e) ; e}
}

final class RichInstant(val ins: Instant) extends AnyVal {
  /**
   * Builds a new formatter on every call and renders the instant in the JVM's default time zone.
   */
  private def formatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
      .withZone(ZoneId.systemDefault)

  def format: String = formatter.format(ins)
}

final class RichFuture[T](val f: Future[T]) extends AnyVal {
  /**
   * The returned future always succeeds, and it carries the original outcome as a Success or a
   * Failure.
   */
  def trySuccess(implicit ec: ExecutionContext): Future[Try[T]] = {
    val p = Promise[Try[T]]()
    f.onComplete(p.success(_))
    p.future
  }
}

final class RichBitSet(val b: BitSet) extends AnyVal {
  private[this] def bitsetArray: Field = {
    // Reads the private field "elems" by reflection. The array returned is the set's own storage,
    // not a snapshot.
    val elems = classOf[BitSet].getDeclaredField("elems")
    elems.setAccessible(true)
    elems
  }

  def encodedArray: Array[Long] =
    bitsetArray.get(b).asInstanceOf[Array[Long]]
}

final class RichExecutor(val e: ExecutorService) extends AnyVal {
  def asEc: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(e)
}

final class RichJavaCompletableFuture[T](val cf: CF[T]) extends AnyVal {
  def asScala: Future[T] = {
    toPromise.future
  }
  /**
   * Registers a callback that completes the promise with the Java future's error if one exists, or
   * with its result otherwise.
   */
  def toPromise: Promise[T] = {
    val p = Promise[T]()
    cf.whenComplete((r: T, err: Throwable) =>
      if (err != null) p.failure(err)
      else p.success(r)
    )
    p
  }
  /**
   * Same bridging as toPromise, but it drops the result value.
   */
  def unit: Promise[Unit] = {
    val p = Promise[Unit]()
    cf.whenComplete((r: T, err: Throwable) =>
      if (err != null) p.failure(err)
      else p.success(())
    )
    p
  }
  def onComplete(f: Try[T] => Unit): Unit = {
    cf.whenComplete((res: T, err: Throwable) =>
      if (err != null) f(Failure(err))
      else f(Success(res))
    )
  }
  def onComplete(fr: T => Unit, fe: Throwable => Unit): Unit = {
    cf.whenComplete((res: T, err: Throwable) =>
      if (err != null) fe(err)
      else fr(res)
    )
  }
}

final class RichThrowable(val t: Throwable) extends AnyVal {
  /**
   * A ServerException keeps its code, cause and stack trace and gains a prefix, so "disk full"
   * becomes "Load failed. disk full". Any other throwable becomes the cause of a new ServerError.
   */
  def wrapWith(msg: String): ServerException = {
    t match {
      case e: ServerException =>
        val ne = new ServerException(e.code, s"$msg. ${e.message}", e.getCause, false)
        ne.setStackTrace(e.getStackTrace)
        ne
      case _ =>
        new ServerException(ServerError, s"$msg. ${t.getMessage}", t, true)
    }
  }
}
