package com.daldatix.timeseriesstore.normalization

import com.daldatix.timeseriesstore.model.{DataPoint, Tags}

/**
 * Normalizes incoming data points to step boundaries, keeping one value function per series and
 * kind, and passes each normalized value to updateF. A series not updated for a few steps is
 * dropped from the cache.
 *
 * @param step    The normalized step size (ms).
 * @param updateF Receives the tags, step-aligned timestamp and value of each normalized point.
 */
class NormalizationCache(step: Long, updateF: (Tags, Long, Double) => Unit) {

  private final class CacheValue(val f: ValueFunction, var lastAccessTime: Long)

  private def newCacheMap(): java.util.LinkedHashMap[String, CacheValue] =
    new java.util.LinkedHashMap[String, CacheValue](16, 0.75f, true) {
      override def removeEldestEntry(eldest: java.util.Map.Entry[String, CacheValue]): Boolean =
        eldest.getValue.lastAccessTime < System.currentTimeMillis() - 4 * step
    }

  private val counterCache = newCacheMap()
  private val rateCache = newCacheMap()
  private val gaugeCache = newCacheMap()

  /** The value is an ever growing counter; its rate per second is stored. */
  def updateCounter(dp: DataPoint[Double]): Unit =
    update(counterCache, dp, meta => new RateValueFunction(lastValue(meta)))

  /** The value is already a rate; the last value of each step is stored. */
  def updateRate(dp: DataPoint[Double]): Unit = update(rateCache, dp, lastValue)

  /** The value is a gauge; the last value of each step is stored. */
  def updateGauge(dp: DataPoint[Double]): Unit = update(gaugeCache, dp, lastValue)

  private def lastValue(meta: DataPoint[Double]): ValueFunction =
    new LastValueFunction(step, new UpdateValueFunction(meta, step, updateF))

  private def update(cache: java.util.LinkedHashMap[String, CacheValue], dp: DataPoint[Double],
                     newFunction: DataPoint[Double] => ValueFunction): Unit = synchronized {
    val now = System.currentTimeMillis()
    var value = cache.get(dp.id)
    if (value == null) {
      value = new CacheValue(newFunction(dp), now)
      cache.put(dp.id, value)
    }
    value.lastAccessTime = now
    dp.value.foreach(v => value.f(dp.timestamp, v))
  }
}
