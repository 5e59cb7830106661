/*
 * Orders metrics by timestamp, then by tags, then by value, so the first differing field decides
 * the result and equal metrics compare as 0.
 */
package com.daldatix.utils.common.ordering

import com.daldatix.apidata.metrics.Metric
import com.daldatix.utils.common.json.JsValueOrdering

/**
  * An implementation of [[Ordering]] for [[Metric]]
  */
object MetricOrdering extends Ordering[Metric] {

  /**
   * Tag maps compare by size first, then by their sorted key/value pairs.
   */
  private val tagsOrdering = new MapOrdering[String, String]

  override def compare(m1: Metric, m2: Metric): Int = {

    def compareTime(m1: Metric, m2: Metric) = m1.timeStamp.compareTo(m2.timeStamp)
    def compareTags(m1: Metric, m2: Metric) = tagsOrdering.compare(m1.tags, m2.tags)
    // A Double value always sorts after a JSON value, whatever their contents.
    def compareValue(m1: Metric, m2: Metric) = (m1.value, m2.value) match {
      case (_: Double, _: spray.json.JsValue) => 1 // Doubles are ordered after json values
      case (_: spray.json.JsValue, _: Double) => -1
      case (d1: Double, d2: Double) => d1.compareTo(d2)
      case (json1: spray.json.JsValue, json2: spray.json.JsValue) => JsValueOrdering.compare(json1,json2)
    }

    // For example, equal timestamps and tags leave the result to the value comparison.
    Seq(compareTime(m1, m2), compareTags(m1, m2), compareValue(m1, m2))
      .find(_ != 0)
      .getOrElse(0)
  }
}
