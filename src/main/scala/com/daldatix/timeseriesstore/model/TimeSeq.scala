package com.daldatix.timeseriesstore.model

trait TimeSeq[T] {
  def dsType: DsType
  def step: Long

  def apply(t: Long): Option[T]

  def foreach(s: Long, e: Long, f: (Long, Option[T]) => Unit): Unit = {
    require(s <= e, "start must be <= end")

    // Find the last interval boundary in the request
    val end = (e / step) * step

    // Align start time with interval
    var t = (s / step) * step

    // End is exclusive and start is floored. With step 60, s=65 and e=185, f is called for 60 and
    // 120 only.
    while (t < end) {
      f(t, apply(t))
      t += step
    }
  }
}
