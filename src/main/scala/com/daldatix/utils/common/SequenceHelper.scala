package com.daldatix.utils.common

/**
  * Will contain extensions/helpers for various sequence types
  */
object SequenceHelper {

  /**
    * Returns `Some(x)` where `x` is the element of the sequence which gives the maximum value
    * from the given function or `None` if the sequence is empty
    */
  def maxByOption[A, B](s: scala.collection.Seq[A], f: (A) ⇒ B)(implicit cmp: Ordering[B]): Option[A] = {
    // The isEmpty check avoids maxBy throwing on an empty sequence.
    if (s.isEmpty) None else Some(s.maxBy(f))
  }
}
