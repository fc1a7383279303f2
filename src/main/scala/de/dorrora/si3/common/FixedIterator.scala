/*
 * Iterators that carry an element count alongside iteration: factories wrap an iterator with a
 * caller-supplied size, eagerly map a collection, prepend one element or give an empty one.
 */
package de.dorrora.si3.common

object FixedIterator {

  private[common] class ConsIterator[A](private var head: Option[A], tail: FixedIterator[A]) extends FixedIterator[A] {
    def hasNext: Boolean = head.nonEmpty || tail.hasNext

    /**
     * The head is returned once and then cleared, so later calls go on to the tail.
     */
    def next(): A = if (head.isEmpty) tail.next() else {
      val result = head.get
      head = None
      result
    }

    /**
     * Counts the head only while it is unread, added to the tail's size.
     */
    override def size: Int = tail.size + (if (head.isEmpty) 0 else 1)
  }

  def of[A](iter: Iterator[A], _size: Int): FixedIterator[A] = new FixedIterator[A] {

    override def size: Int = _size

    override def hasNext: Boolean = iter.hasNext

    override def next(): A = iter.next()
  }

  def of[A, B](iter: Iterator[A], _size: Int)(f: A => B): FixedIterator[B] = new FixedIterator[B] {

    override def size: Int = _size

    override def hasNext: Boolean = iter.hasNext

    override def next(): B = f(iter.next())
  }

  def strict[A, B](iter: Iterable[A])(f: A => B): FixedIterator[B] = {
    var i = 0
    var ls = List.empty[B]
    for (el <- iter) {
      // Prepending reverses the order: inputs 1, 2, 3 come out as f(3), f(2), f(1).
      ls = f(el) :: ls
      i = i + 1
    }
    FixedIterator.of(ls.iterator, i)
  }

  object empty extends FixedIterator[Nothing] {
    override def size: Int = 0

    def hasNext: Boolean = false

    def next(): Nothing = throw new NoSuchElementException()
  }

  /**
   * Option(head) turns a null head into None, so the result yields only the tail.
   */
  def cons[A](head: A, tail: FixedIterator[A]): FixedIterator[A] = new FixedIterator.ConsIterator(Option(head), tail)

}

trait FixedIterator[+A] extends Iterator[A] {

  /**
    * MUST BE A CONSTANT
    */
  override def size: Int = throw new UnsupportedOperationException("MUST BE A CONSTANT")

}
