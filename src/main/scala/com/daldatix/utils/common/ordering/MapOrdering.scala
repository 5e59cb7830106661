package com.daldatix.utils.common.ordering

/**
  * An implementation of [[Ordering]] for [[Map]]
  */
class MapOrdering[A <% Ordered[A], B <% Ordered[B]] extends Ordering[Map[A, B]] {

  override def compare(map1: Map[A, B], map2: Map[A, B]): Int = {

    // Fewer keys sorts first, whatever the contents.
    val compareTo = map1.keySet.size.compareTo(map2.keySet.size)
    compareTo match {
      case 0 => {
        val comparisons =
          map1.toSeq
            .sorted
            .zip(map2.toSeq.sorted)
            .view // Avoid doing unnecessary work by using a view
            .flatMap {
              case ((k1, v1), (k2, v2)) =>
                Seq(k1.compareTo(k2), v1.compareTo(v2))
            }

        // Equal sizes: the first differing key, then value, across the sorted pairs decides.
        comparisons.find(_ != 0).getOrElse(0)
      }
      case _ => compareTo
    }
  }
}
