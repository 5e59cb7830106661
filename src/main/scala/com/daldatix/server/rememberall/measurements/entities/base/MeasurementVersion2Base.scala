/*
 * Base traits for measurements whose data type each subclass chooses, plus shared field-name
 * constants.
 */
package com.daldatix.server.rememberall.measurements.entities.base

import com.daldatix.server.rememberall.base.{EntityBase, DaldatixEntity}

object MeasurementVersion2Base {
	val DaldatixTime = DaldatixEntity.DaldatixTime
	val Data = "data"
}

trait MeasurementVersion2KeysBase extends MeasurementVersion2Base {
	type ValueType
	/**
	 * With ValueType Double, data becomes Map[String, Double].
	 */
	override type DataType = Map[String, ValueType]
}

trait MeasurementVersion2Base extends EntityBase {

	type DataType

	def data: DataType
}
