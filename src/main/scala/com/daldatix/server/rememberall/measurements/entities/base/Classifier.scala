package com.daldatix.server.rememberall.measurements.entities.base

/**
 * allows a [[MeasurementVersion2Base]] to be classified
 * @example classifier = "eth1" -> This is a network interface classifier
 * @example classifier = "json:pool=Trust" -> This is a VSYS (As part of a vsx system) classifier
 */
trait Classifier {
  // Only types that are also MeasurementVersion2Base can mix this in.
  this: MeasurementVersion2Base =>
  def classifier: String
}

object Classifier {
  val Classifier = "classifier"
}
