package com.daldatix.timeseriesstore.normalization

import com.daldatix.timeseriesstore.model.{Tags, TaggedItem}

/**
 * Final step in normalization pipeline, update the DS with the new value.
 */
class UpdateValueFunction(meta: TaggedItem, step: Long, updateF: (Tags, Long, Double) => Unit) extends ValueFunction {
  /**
   * Last stage of the pipeline: sends meta's tags, timestamp and value to updateF and forwards
   * nothing.
   */
  def apply(timestamp: Long, value: Double): Unit = {
    updateF(meta.tags, timestamp, value)
  }
}
