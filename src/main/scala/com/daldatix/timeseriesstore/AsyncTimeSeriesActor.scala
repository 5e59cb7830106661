/*
 * An actor that hands each metric of an incoming MetricMessage to the persistent store without
 * waiting for the write. Double metrics go to insertAsync and complex metrics to insertJsonAsync.
 */
package com.daldatix.timeseriesstore

import akka.actor.Props
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import com.daldatix.timeseriesstore.db.PersistentTimeSeriesMetricStore
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer

object AsyncTimeSeriesActor {
  def props(store: PersistentTimeSeriesMetricStore[Double]) = Props(new AsyncTimeSeriesActor(store))
}

class AsyncTimeSeriesActor(store: PersistentTimeSeriesMetricStore[Double])(implicit val metricMeasurer: MetricMeasurer=EmptyMeasurer) extends DaldatixActor {

  override def receive: PartialFunction[Any, Unit] = {
    case msg: MetricMessage => {
      msg.metrics.foreach(m => {
        m match {
          case metric@DoubleMetric(_, _, _) => {
              // `++:` puts the message's tags ahead of the metric's own tags in the combined
              // collection sent to the store.
              store.insertAsync(msg.tags ++: metric.tags, metric.timeStamp, metric.value)
            }
          case metric@ComplexMetric(_, _, _) => {
              store.insertJsonAsync(msg.tags ++: metric.tags, metric.timeStamp, metric.value)
            }
          }
        })
      }
    }
}
