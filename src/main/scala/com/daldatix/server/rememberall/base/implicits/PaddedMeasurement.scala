/*
 * Pairs a MeasurementVersion2Base with its EntityBaseMeta as a padded entity, which
 * PaddedEntityBuilder creates in this shape.
 */
package com.daldatix.server.rememberall.base.implicits

import com.daldatix.server.rememberall.base.implicits.padded._
import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base

object PaddedMeasurement extends  PaddedEntityObjectBase[PaddedMeasurement, MeasurementVersion2Base]
case class PaddedMeasurement(entity : MeasurementVersion2Base, meta: EntityBaseMeta) extends PaddedEntity{ override type E = MeasurementVersion2Base }
