package com.daldatix.utils.common.json

import spray.json._

/**
 * Orders JSON values: first by kind (null, boolean, number, string, array, object), then by
 * value. Arrays compare element by element, objects field by field in key order.
 */
object JsValueOrdering extends Ordering[JsValue] {

  private def rank(json: JsValue): Int = json match {
    case JsNull => 0
    case _: JsBoolean => 1
    case _: JsNumber => 2
    case _: JsString => 3
    case _: JsArray => 4
    case _: JsObject => 5
  }

  override def compare(x: JsValue, y: JsValue): Int = (x, y) match {
    case (JsBoolean(b1), JsBoolean(b2)) => b1.compareTo(b2)
    case (JsNumber(n1), JsNumber(n2)) => n1.compare(n2)
    case (JsString(s1), JsString(s2)) => s1.compareTo(s2)
    case (JsArray(e1), JsArray(e2)) => compareSeqs(e1, e2)
    case (JsObject(f1), JsObject(f2)) =>
      val keys = Ordering.Iterable[String].compare(f1.keys.toSeq.sorted, f2.keys.toSeq.sorted)
      if (keys != 0) keys else compareSeqs(f1.toSeq.sortBy(_._1).map(_._2), f2.toSeq.sortBy(_._1).map(_._2))
    case _ => rank(x).compareTo(rank(y))
  }

  private def compareSeqs(s1: Seq[JsValue], s2: Seq[JsValue]): Int =
    s1.zip(s2).map { case (v1, v2) => compare(v1, v2) }.find(_ != 0).getOrElse(s1.size.compareTo(s2.size))
}
