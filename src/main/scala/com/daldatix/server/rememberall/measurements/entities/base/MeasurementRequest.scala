/*
 * Names a requested measurement type by its class, optionally narrowed by a classifier string.
 */
package com.daldatix.server.rememberall.measurements.entities.base

trait MeasurementRequest{
	def measurement: Class[_ <: MeasurementVersion2Base]
}

case class MeasurementRequestSimple(measurement: Class[_ <: MeasurementVersion2Base]) extends MeasurementRequest {
	override def toString = measurement.getSimpleName
}

case class MeasurementRequestWithClassifier(measurement: Class[_ <: MeasurementVersion2Base], classifier: String) extends MeasurementRequest {
	/**
	 * For example, class Foo with classifier "rest" prints as Foo:rest.
	 */
	override def toString = measurement.getSimpleName + ":" + classifier
}
